/*
 * Builds a plain-text message from a template, fills its placeholders from the model and sends it
 * through the MailSender. The sender and the from address come through setters and must be set
 * before the first send.
 */
package com.vmops.internal.service.impl;

import com.vmops.internal.service.EmailService;
import com.vmops.model.User;
import com.vmops.service.exceptions.EmailDeliveryException;

import java.util.Map;

import org.springframework.mail.MailException;
import org.springframework.mail.MailSender;
import org.springframework.mail.SimpleMailMessage;

/**
 * Sends the portal's e-mails through a {@link MailSender}.
 */
public class EmailServiceImpl implements EmailService {

    private MailSender mailSender;

    private String from;

    public void setMailSender(MailSender mailSender) {
        this.mailSender = mailSender;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    @Override
    public void sendSupportEmail(EmailTemplate template, Map<String, Object> model, User user)
            throws EmailDeliveryException {
        SimpleMailMessage message = new SimpleMailMessage();
        message.setFrom(from);
        message.setTo(user.getEmail());
        message.setSubject(fill(template.getSubject(), model));
        message.setText(fill(template.getBody(), model));
        // Spring's unchecked MailException becomes the checked EmailDeliveryException, keeping
        // only its message.
        try {
            mailSender.send(message);
        } catch (MailException e) {
            throw new EmailDeliveryException(e.getMessage());
        }
    }

    private static String fill(String text, Map<String, Object> model) {
        for (Map.Entry<String, Object> entry : model.entrySet()) {
            // Each entry replaces every "{key}" in the text. A null value becomes "null", and
            // placeholders without an entry stay as written; "{type}" with type=RESET gives
            // "RESET".
            text = text.replace("{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
        }
        return text;
    }
}
