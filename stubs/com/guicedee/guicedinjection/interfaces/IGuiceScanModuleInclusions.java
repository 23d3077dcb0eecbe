// Stand-in for GuicedEE's injection API: names what the class scan includes (module names, read as package prefixes).
package com.guicedee.guicedinjection.interfaces;

import java.util.Set;

public interface IGuiceScanModuleInclusions<J extends IGuiceScanModuleInclusions<J>>
{
	Set<String> includeModules();
}
