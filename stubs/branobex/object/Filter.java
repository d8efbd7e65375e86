/*
 * Stand-in for the host's API: a filter on aggregated objects; the connector ignores it.
 */
package branobex.object;

public class Filter {
}
