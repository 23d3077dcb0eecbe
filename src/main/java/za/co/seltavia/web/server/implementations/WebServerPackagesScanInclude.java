package za.co.seltavia.web.server.implementations;

import com.guicedee.guicedinjection.interfaces.IGuiceScanModuleInclusions;

import jakarta.validation.constraints.NotNull;

import java.util.HashSet;
import java.util.Set;

/**
 * Configuration class for including specific packages in the classpath scanning
 * process of the injection system.
 */
public class WebServerPackagesScanInclude implements IGuiceScanModuleInclusions<WebServerPackagesScanInclude>
{

    /**
     * Returns a set of module names that should be included in the scanning process.
     *
     * @return A set of module names, in this case, "za.co.seltavia.web.server".
     */
    @Override
    public @NotNull Set<String> includeModules() {
        // Only this module is added for classpath scanning.
        Set<String> out = new HashSet<>();
        out.add("za.co.seltavia.web.server");
        return out;
    }
}
