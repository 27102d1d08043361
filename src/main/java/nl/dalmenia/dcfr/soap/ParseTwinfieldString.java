/*
 * A Super CSV cell processor that strips one leading "=" from string cells, so "=0012" becomes
 * "0012"; other values and strings without it pass through unchanged.
 */
package nl.dalmenia.dcfr.soap;

import org.supercsv.cellprocessor.CellProcessorAdaptor;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.util.CsvContext;

public class ParseTwinfieldString extends CellProcessorAdaptor {
	public ParseTwinfieldString() {
		super();
	}
	public ParseTwinfieldString(CellProcessor next) {
		super(next);
	}
	
	
	public Object execute(Object value, CsvContext context) {
		if ( value != null && value instanceof String) {
			String lValue = (String) value;
			if (lValue.startsWith("=")) {
				return lValue.substring(1);
			}
		}
		return value;
	}

}
