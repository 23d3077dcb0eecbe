/*
 * Empty implementation of ReportMappings that declares no members, so any behaviour comes only
 * from the interface.
 */
package za.co.seltavia.web.server;

public class ReportMappingsImpl implements ReportMappings
{
}
