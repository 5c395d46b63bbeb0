/*
 * Callback receiving the parts of a link as a list, for implementations to resolve.
 */
package report.output;

import java.util.List;

public interface LinkResolver
{
	public void resolve(List<Object> parts);
}
