/*
 * Converts numeric text to display text with thousands commas and at least two decimals, and
 * parses text into Float, BigDecimal or int. formatNumber checks its input against pMoney, then
 * groups the integer digits and pads the decimals. The unformat, toFloat, toBigDecimal and
 * setAmount methods first strip everything except digits, dots and minus signs, so they also
 * accept formatted text.
 */
package gardeRia.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Format {
    private Pattern pMoney;
    
    public Format()
    {
        // Accepts an optional minus, an optional dollar sign, digits mixed with commas and an
        // optional fraction, such as -$1,234.5.
        pMoney = Pattern.compile("-?\\$?[,\\d]*(\\.\\d+)?");
    }
    
    public String formatNumber(String value)
    {
        String retval = "";
        String signo = "";
        String entera = "0";
        String decimal = "00";
        
        value = value.trim();
        Matcher match = pMoney.matcher(value);
        // Text that does not match, such as 12a, yields an empty string.
        if (match.matches()) {
            //Obtener el signo si existe...
            signo = value.replaceAll("(^-?).*", "$1");
            
            //Separar la parte entera de la decimal
            String[] parts = value.split("\\.");
            
            //Si sólo se proporcionó la parte entera...
            if (!parts[0].equals(""))
                entera = parts[0];
            if (parts.length > 1)
                decimal = parts[1];
            
            //Formatear números
            entera = new StringBuilder(entera.replaceAll("[^\\d]","")).reverse().toString();
            entera = new StringBuilder(entera.replaceAll("(\\d{3})", "$1,")).reverse().toString();
            // Pads a one-digit fraction with a zero, so 5 becomes 50; longer fractions are kept
            // whole, not rounded.
            decimal = String.format("%-2s", decimal).replace(' ', '0');
            
            //Construir el número con formato
            retval = signo + entera.replaceAll("^,(.*)", "$1") + "." + decimal;
        }
        
        return retval;
    }
    
    public String formatNumber(Object value)
    {
        String retVal;
        retVal = this.formatNumber(value.toString());
            
        return retVal;
    }
    
    public String formatNumber(Float value)
    {
        String retVal;
        // Rounds to two decimals first, so 3.456 becomes 3.46 before grouping.
        retVal = this.formatNumber(String.format("%.2f", value));
            
        return retVal;
    }
    
    public String unformatNumber(String value)
    {
        String retval;
        
        // Keeps only digits, dots and minus signs, so $1,234.50 becomes 1234.50.
        retval = value.replaceAll("[^\\d\\.-]","");
        
        return retval;
    }
        
    public String unformatNumber(Object value)
    {
        String retVal;
        retVal = this.unformatNumber(value.toString());
            
        return retVal;
        
    }
    
    public Float toFloat(String value)
    {
        Float retval;
        
        retval = Float.parseFloat(this.unformatNumber(value));
        
        return retval;
    }
    
    public Float toFloat(Object value)
    {
        Float retval;
        retval = Float.parseFloat(this.unformatNumber(value));
        
        return retval;
    }
    
    public BigDecimal toBigDecimal(Object value)
    {
        BigDecimal retval;
        // Goes through double, so the result holds double's nearest value, while setAmount builds
        // from the text itself.
        retval = BigDecimal.valueOf(Double.parseDouble(this.unformatNumber(value)));
        
        return retval;
    }
    
    public BigDecimal setAmount(Object value, int scale, RoundingMode rounding)
    {
        BigDecimal retval;
        retval = new java.math.BigDecimal(this.unformatNumber(value)).setScale(scale, rounding);
        
        return retval;
    }
    
    public int toInt(Object value)
    {
        int retval;
        // No separators are stripped here, so formatted text such as 1,234 throws
        // NumberFormatException.
        retval = Integer.parseInt(value.toString().trim());
        
        return retval;
    }
    
    public BigDecimal round(BigDecimal number, int decimals)
    {
        // Half-up rounding, so 2.345 with two decimals gives 2.35.
        number = number.setScale(decimals, java.math.BigDecimal.ROUND_HALF_UP);
        
        return number;
    }
}
