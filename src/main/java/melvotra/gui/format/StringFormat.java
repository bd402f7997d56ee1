/*
 * Identity format: parsing returns the text as given and formatting returns the value as given.
 */
package melvotra.gui.format;

import java.text.ParseException;

public class StringFormat extends AFormat<String> {

    private static final long serialVersionUID = 1L;

    @Override
    protected String parse(String text) throws ParseException {
        return text;
    }

    @Override
    protected String toString(String val) {
        return val;
    }

}
