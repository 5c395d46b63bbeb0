/*
 * Supplies InternalRates; fetching may fail with I/O or HTML parse errors.
 */
package agent.lanbevio.rate;

import common.web.HtmlParseException;

import java.io.IOException;

public interface InternalRateProvider {

	InternalRates getInternalRates() throws IOException, HtmlParseException;
}
