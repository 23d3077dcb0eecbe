/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package za.co.seltavia.web.server.resources;

public class ResourceLocator {
}
