/*
 * Flavour configuration. It gives the base config a device transport factory and a demo device
 * factory, and overrides the navigator, router, card manager, version resource and the setup and
 * connection requirements. The rest of the code reads settings through the one shared instance.
 */
package app.ui3;

import java.util.List;

import app.research.cards.ResearchCardManager;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.TheApplicationEcgDongle;
import ru.ixrevia.ecgdongle.flavorconfig.FlavorConfig;
import ru.ixrevia.ecgdongle.model.OpenPageRoute;
import ru.ixrevia.ecgdongle.router.ExtendedPageRouter;
import ru.ixrevia.ecgdongle.router.PageNavigator;
import ru.ixrevia.ecgdongle.router.PageRouter;
import ru.ixrevia.ecgdongle.view.FragmentManagerProvider;
import ru.ixrevia.serdechkotransport.SerdechkoTransportFactory;
import ru.ixrevia.transport.demo.DemoDeviceFactory;

public class AppDependencies extends FlavorConfig {
    /**
     * Typed as the base config, so callers see only its methods. The instance is created when the
     * class loads.
     */
    public static final FlavorConfig instance = new AppDependencies();

    public AppDependencies() {
        super(new SerdechkoTransportFactory(), new DemoDeviceFactory());
    }

    @Override
    protected PageNavigator createNavigator() {
        return new OpenPageRoute(TheApplicationEcgDongle.getAppContext());
    }


    /**
     * This configuration never requires a connection or a setup step.
     */
    @Override
    public boolean isConnectionRequired() {
        return false;
    }


    /**
     * Screens use CustomPageAdapter, which adds a card of its own.
     */
    @Override
    public ResearchCardManager buildScreen(List pages, FragmentManagerProvider activity) {
        return new CustomPageAdapter(pages, activity);
    }

    @Override
    public PageRouter createRouter() {
        return new ExtendedPageRouter();
    }

    @Override
    public boolean requiresSetup() {
        return false;
    }

    @Override
    public int getMinVersion() {
        // Returns a string resource id, not the version text; callers must resolve it through
        // resources.
        return R.string.minVersion;
    }
}
