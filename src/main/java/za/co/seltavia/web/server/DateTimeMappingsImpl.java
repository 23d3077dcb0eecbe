/*
 * Adds nothing; conversions come from the interface's default method.
 */
package za.co.seltavia.web.server;

public class DateTimeMappingsImpl implements DateTimeMappings {

}
