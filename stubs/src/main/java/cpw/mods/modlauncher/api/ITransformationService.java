// Stand-in for Forge/modlauncher, which no registry serves: only what the updater uses (see README).
package cpw.mods.modlauncher.api;

import java.util.List;
import java.util.Set;

/** Stand-in for Forge modlauncher's early service type: the four methods the updater overrides. */
public interface ITransformationService {
    String name();

    void onLoad(IEnvironment environment, Set<String> otherServices);

    void initialize(IEnvironment environment);

    @SuppressWarnings("rawtypes")
    List<ITransformer> transformers();
}
