package common;

import com.vmops.service.DateTimeService;

import java.util.Date;

/**
 * The product's clock in the tests: it says the time a test sets, or now until one does.
 */
public class MockDateTimeServiceSetter extends DateTimeService {

    private Date currentDate;

    public void setCurrentDate(Date currentDate) {
        this.currentDate = currentDate;
    }

    @Override
    public Date getCurrentDate() {
        // A null date, the start state or a reset, falls back to the real clock.
        return currentDate != null ? currentDate : super.getCurrentDate();
    }
}
