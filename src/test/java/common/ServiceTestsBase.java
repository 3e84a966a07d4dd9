/*
 * Base class for service tests that gives each test a fixture of tenants, users and login. Before
 * every test the security context is set to the root user, the owner of the system tenant. Helpers
 * create saved tenants and users with random names, switch the logged-in user, and swap the e-mail
 * service's mail sender for one that collects messages into sentMails. Since the class is
 * transactional, whatever a test saves stays in its transaction.
 */
package common;

import com.vmops.internal.service.EmailService;
import com.vmops.model.AccountType;
import com.vmops.model.Address;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.AccountTypeDAO;
import com.vmops.persistence.AuthorityDAO;
import com.vmops.persistence.CurrencyValueDAO;
import com.vmops.persistence.TenantDAO;
import com.vmops.service.AccountNumberService;
import com.vmops.service.TenantService;
import com.vmops.service.UserService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.MailSender;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.transaction.annotation.Transactional;

/**
 * Base of the service tests: each test runs in a transaction that is rolled back, logged in as the root user.
 */
@Transactional
public abstract class ServiceTestsBase {

    @Autowired
    protected AccountTypeDAO accountTypeDAO;

    @Autowired
    protected TenantDAO tenantDAO;

    @Autowired
    protected UserService userService;

    @Autowired
    protected CurrencyValueDAO currencyValueDAO;

    @Autowired
    protected AccountNumberService accountNumberService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private AuthorityDAO authorityDAO;

    @Autowired
    private EmailService emailService;

    /**
     * Random values keep the tenant names, user names and addresses that tests create apart.
     */
    protected Random random = new Random();

    /** The e-mails sent since {@link #setupMail()}. */
    protected final List<SimpleMailMessage> sentMails = new ArrayList<SimpleMailMessage>();

    /**
     * Runs before each test, so a test starts as root even if an earlier test switched users.
     */
    @Before
    public void loginAsRoot() {
        asRoot();
    }

    /**
     * @return a saved tenant of the account type, owned by the root user
     */
    protected Tenant createTestTenant(AccountType accountType) {
        Tenant tenant = new Tenant("Test tenant " + random.nextInt(), accountType, getRootUser(), randomAddress(),
                true, currencyValueDAO.findByCurrencyCode("USD"), getRootUser());
        // Account numbers come from AccountNumberService, so each tenant made here gets a number
        // no earlier call gave.
        tenant.setAccountId(accountNumberService.next());
        tenant.setCreatedAt(new Date());
        return tenantDAO.save(tenant);
    }

    /**
     * @return a saved billing admin of the tenant
     */
    protected User createTestUserInTenant(Tenant tenant) {
        // nextInt(Integer.MAX_VALUE) is never negative, so a name looks like "user123" and its
        // address like "user123@localhost".
        String name = "user" + random.nextInt(Integer.MAX_VALUE);
        User user = new User(name, name + "@localhost", tenant);
        user.getAuthorities().add(authorityDAO.findByAuthority("ROLE_ACCOUNT_ADMIN"));
        user.getAuthorities().add(authorityDAO.findByAuthority("ROLE_ACCOUNT_BILLING_ADMIN"));
        return userService.save(user);
    }

    protected Tenant getDefaultTenant() {
        return tenantDAO.find(2L);
    }

    protected Tenant getSystemTenant() {
        return tenantService.getSystemTenant();
    }

    protected User getRootUser() {
        // The root user is whoever owns the tenant TenantService reports as the system tenant.
        return getSystemTenant().getOwner();
    }

    protected User getPortalUser() {
        return userService.get("00000000-0000-0000-0000-000000000002");
    }

    protected Address randomAddress() {
        return new Address(random.nextInt(1000) + " Main Street", "Santa Clara", "US");
    }

    protected void asUser(User user) {
        // The principal is the User entity itself, because TenantPermissionEvaluator casts the
        // principal to User; no credentials are given.
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
    }

    protected void asRoot() {
        asUser(getRootUser());
    }

    /**
     * Has the e-mail service send through a sender that keeps the mails in {@link #sentMails}.
     */
    protected void setupMail() {
        // The field is set on the bean behind any proxies, because setting it on the proxy object
        // would leave the real service's sender unchanged.
        ReflectionTestUtils.setField(unwrapProxy(emailService), "mailSender", new MailSender() {
            @Override
            public void send(SimpleMailMessage message) {
                sentMails.add(message);
            }

            @Override
            public void send(SimpleMailMessage[] messages) {
                for (SimpleMailMessage message : messages) {
                    send(message);
                }
            }
        });
    }

    protected Object unwrapProxy(Object bean) {
        try {
            // The loop handles proxies that wrap other proxies; getTarget declares a checked
            // exception, so failures are rethrown as IllegalStateException.
            while (AopUtils.isAopProxy(bean)) {
                bean = ((Advised) bean).getTargetSource().getTarget();
            }
            return bean;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
