-- Rows the tests name: tenants 2, 3 and 10 with their owners, the portal user, product bundle 2, and the
-- workflows, transactions and tasks the workflow and task tests read.
insert into Tenant (id, uuid, name, accountId, state, accountType_id, currency_id, termsAccepted) values
  (2, '5d1b4c1e-2c43-4d7e-9a43-1f0d3c1a0002', '2_corporate2', '2', 'NEW', 3, 1, true),
  (3, '3a56f9ce-9d09-4525-92b7-89a4dec04ec4', 'retail3', '3', 'ACTIVE', 2, 1, true),
  (10, '5d1b4c1e-2c43-4d7e-9a43-1f0d3c1a0010', 'retail10', '10', 'ACTIVE', 2, 1, true);
insert into users (id, uuid, username, email, emailVerified, locale, tenant_id) values
  (2, '00000000-0000-0000-0000-000000000002', 'portal', 'portal@localhost', true, 'en_US', 1),
  (3, '00000000-0000-0000-0000-000000000003', 'owner2', 'owner2@localhost', false, 'en_US', 2),
  (4, '00000000-0000-0000-0000-000000000004', 'owner3', 'owner3@localhost', false, 'en_US', 3),
  (5, '00000000-0000-0000-0000-000000000005', 'owner10', 'owner10@localhost', false, 'en_US', 10),
  (6, '633a56d4-aeeb-49d4-a97c-c13bdb596dd5', 'user3', 'user3@localhost', true, 'en_US', 3);
update Tenant set owner_id = id + 1, createdBy_id = 1 where id in (2, 3);
update Tenant set owner_id = 5, createdBy_id = 1 where id = 10;
insert into ProductBundle (id, name) values (2, 'Compute Bundle');
insert into Subscription (id, uuid, state, tenant_id, user_id, createdBy_id, productBundle_id, trial, autoRenew) values
  (1, '00000000-0000-0000-0000-00000000000a', 'NEW', 3, 4, 1, 2, false, true);

insert into Workflow (id, uuid, workflowName, state, currentBucket) values
  (1, 'w-1', 'account-activation-test', 'ERROR', 1),
  (2, 'w-2', 'account-activation-test', 'ERROR', 1),
  (3, 'w-3', 'account-activation-test', 'ERROR', 1),
  (4, 'w-4', 'account-activation-test', 'ERROR', 1),
  (5, 'w-5', 'account-activation-test', 'ERROR', 1),
  (6, 'w-6', 'account-activation-test', 'ERROR', 1),
  (7, 'w-7', 'account-activation-test', 'RUNNING', 1),
  (8, 'w-8', 'account-activation-test', 'RUNNING', 1),
  (9, '4CD810BC-8167-4676-8A4D-FD60D84E1736', 'subscription-activation', 'RUNNING', 1),
  (10, 'w-10', 'account-activation-test', 'RUNNING', 1),
  (11, '4CD810BC-8167-4676-8A4E-FD60D84E1736', 'account-activation-test', 'ERROR', 1);

insert into business_transactions (DTYPE, id, state, workflowId, tenant_id, discriminatorTenant_id, tenantInitialState, tenantTargetState, subscription_id) values
  ('SubscriptionActivationTransaction', 41814, 'RUNNING', '4CD810BC-8167-4676-8A4D-FD60D84E1736', 3, 3, null, null, 1),
  ('TenantStateChangeTransaction', 41815, 'RUNNING', 'w-7', 2, 2, 'NEW', 'ACTIVE', null),
  ('TenantStateChangeTransaction', 41816, 'ERROR', 'w-4', 2, 2, 'NEW', 'ACTIVE', null),
  ('TenantStateChangeTransaction', 41817, 'ERROR', 'w-5', 2, 2, 'NEW', 'ACTIVE', null),
  ('TenantStateChangeTransaction', 41818, 'ERROR', 'w-6', 2, 2, 'NEW', 'ACTIVE', null),
  ('TenantStateChangeTransaction', 41819, 'RUNNING', 'w-8', 10, 10, 'NEW', 'ACTIVE', null),
  ('TenantStateChangeTransaction', 41820, 'RUNNING', 'w-10', 3, 3, 'NEW', 'ACTIVE', null);

-- The tasks the root user may act on (ROLE_FINANCE_CRUD), in the order they were made.
insert into Task (id, uuid, type, tenant_id, user_id, businessTransaction_id, state, actorRole_id, displayMode, createdAt) values
  (1, 'A4644A95-51D4-4B30-A0CE-D567A06B9AA7', 'FINANCE_APPROVAL', 2, 3, 41815, 'SUCCESS', 3, 'POPUP', '2026-01-01 10:00:00'),
  (2, '6866D6BB-46BB-41DA-B2FD-F721FE7B00D9', 'FINANCE_APPROVAL', 2, 3, 41815, 'PENDING', 3, 'POPUP', '2026-01-01 10:01:00'),
  (3, 'C323649A-4368-4617-BE3F-BC0FE4403965', 'FINANCE_APPROVAL', 2, 3, 41815, 'PENDING', 3, 'POPUP', '2026-01-01 10:02:00'),
  (4, 't-4', 'FINANCE_APPROVAL', 2, 3, 41816, 'FAILURE', 3, 'POPUP', '2026-01-01 10:03:00'),
  (5, 't-5', 'FINANCE_APPROVAL', 2, 3, 41817, 'PENDING', 3, 'POPUP', '2026-01-01 10:04:00'),
  (6, 't-6', 'FINANCE_APPROVAL', 2, 3, 41818, 'SUCCESS', 3, 'POPUP', '2026-01-01 10:05:00');

insert into WorkflowActivity (id, workflow_id, activityId, name, bucket_order, status, numberOfexecutions, task_id, nullified) values
  (1, 1, 'verifyMasterUserEmailActivity', 'account-activation-test.verifyMasterUserEmailActivity', 1, 'ERROR', 1, null, false),
  (2, 2, 'verifyMasterUserEmailActivity', 'account-activation-test.verifyMasterUserEmailActivity', 1, 'FAILURE', 1, null, false),
  (3, 3, 'verifyMasterUserEmailActivity', 'account-activation-test.verifyMasterUserEmailActivity', 1, 'ERROR', 1, null, false),
  (4, 3, 'collectCreditCardInfoActivity', 'account-activation-test.collectCreditCardInfoActivity', 1, 'FAILURE', 1, null, false),
  (5, 4, 'collectCreditCardInfoActivity', 'account-activation-test.collectCreditCardInfoActivity', 1, 'FAILURE', 1, 4, false),
  (6, 5, 'collectCreditCardInfoActivity', 'account-activation-test.collectCreditCardInfoActivity', 1, 'FAILURE', 1, 5, false),
  (7, 6, 'collectCreditCardInfoActivity', 'account-activation-test.collectCreditCardInfoActivity', 1, 'FAILURE', 1, 6, false),
  (8, 7, 'verifyMasterUserEmailActivity', 'account-activation-test.verifyMasterUserEmailActivity', 1, 'IN_PROGRESS', 1, null, false),
  (9, 8, 'verifyMasterUserEmailActivity', 'account-activation-test.verifyMasterUserEmailActivity', 1, 'IN_PROGRESS', 1, null, false),
  (10, 9, 'subscriptionPreAuthActivity', 'subscription-activation.preAuthActivity', 1, 'NEW', 0, null, false),
  (11, 10, 'verifyMasterUserEmailActivity', 'account-activation-test.verifyMasterUserEmailActivity', 1, 'IN_PROGRESS', 1, null, false),
  (12, 11, 'verifyMasterUserEmailActivity', 'account-activation-test.verifyMasterUserEmailActivity', 1, 'SUCCESS', 1, null, false),
  (13, 11, 'verifyMasterUserEmailActivity', 'account-activation-test.verifyMasterUserEmailActivity', 1, 'WAITING', 1, null, false),
  (14, 11, 'verifyMasterUserEmailActivity', 'account-activation-test.verifyMasterUserEmailActivity', 1, 'IN_PROGRESS', 1, null, false),
  (15, 11, 'verifyMasterUserEmailActivity', 'account-activation-test.verifyMasterUserEmailActivity', 1, 'FAILURE', 1, null, false),
  (16, 11, 'verifyMasterUserEmailActivity', 'account-activation-test.verifyMasterUserEmailActivity', 1, 'ERROR', 1, null, false),
  (17, 11, 'verifyMasterUserEmailActivity', 'account-activation-test.verifyMasterUserEmailActivity', 1, 'NEW', 0, null, false);
