package com.vmops.internal.service;

import com.vmops.model.User;
import com.vmops.service.exceptions.EmailDeliveryException;

import java.util.Map;

/**
 * Sends the portal's e-mails.
 */
public interface EmailService {

    /**
     * The e-mails the portal sends; {name} in a subject or body stands for the model's value of that name.
     */
    enum EmailTemplate {
        TASK_APPROVAL_REMINDER("Task {type} awaits your approval",
                "Dear {user},\n\nthe task {type} of {tenant} awaits your approval in the portal.");

        private final String subject;

        private final String body;

        EmailTemplate(String subject, String body) {
            this.subject = subject;
            this.body = body;
        }

        public String getSubject() {
            return subject;
        }

        public String getBody() {
            return body;
        }
    }

    /**
     * Sends a support e-mail to a user.
     * 
     * @param template the e-mail
     * @param model the values its subject and body name
     * @param user the user it goes to
     * @throws EmailDeliveryException when it can't be sent
     */
    void sendSupportEmail(EmailTemplate template, Map<String, Object> model, User user) throws EmailDeliveryException;
}
