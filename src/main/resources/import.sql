-- Reference rows the product looks up by name: authorities, account types, the currency, the system tenant and its root user.
insert into Authority (id, authority) values (1, 'ROLE_ACCOUNT_ADMIN');
insert into Authority (id, authority) values (2, 'ROLE_ACCOUNT_BILLING_ADMIN');
insert into Authority (id, authority) values (3, 'ROLE_FINANCE_CRUD');
insert into Authority (id, authority) values (4, 'ROLE_USER_CRUD');
insert into AccountType (id, name, defaultRegistration, trial) values (1, 'System', false, false);
insert into AccountType (id, name, defaultRegistration, trial) values (2, 'Retail', true, false);
insert into AccountType (id, name, defaultRegistration, trial) values (3, 'Corporate', false, false);
insert into AccountType (id, name, defaultRegistration, trial) values (4, 'Trial', false, true);
insert into CurrencyValue (id, currencyCode) values (1, 'USD');
insert into Tenant (id, uuid, name, accountId, state, accountType_id, currency_id, termsAccepted) values (1, '00000000-0000-0000-0000-000000000001', 'System', '1', 'ACTIVE', 1, 1, true);
insert into users (id, uuid, username, email, emailVerified, locale, tenant_id) values (1, '00000000-0000-0000-0000-000000000001', 'root', 'root@localhost', true, 'en_US', 1);
insert into user_authorities (user_id, authority_id) values (1, 3);
insert into user_authorities (user_id, authority_id) values (1, 4);
update Tenant set owner_id = 1, createdBy_id = 1 where id = 1;
