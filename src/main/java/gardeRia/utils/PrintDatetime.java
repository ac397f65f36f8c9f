/*
 * Formats the current local date and time as yyyy-MM-dd HH:mm:ss, with a 24-hour clock and
 * zero-padded fields.
 */
package gardeRia.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class PrintDatetime {
    DateTimeFormatter formatter;
    LocalDateTime now;
    
    
    public String printDatetime() {
        formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        now = LocalDateTime.now(); // current date and time

        return formatter.format(now);
    }
    
}
