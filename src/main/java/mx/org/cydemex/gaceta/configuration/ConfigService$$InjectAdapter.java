/*
 * Dagger binding that builds ConfigService by constructor injection. attach resolves the
 * ConfigXmlParser and HttpUtils bindings from the Linker, and getDependencies reports them so the
 * graph can be checked. get then asks each binding for an instance and passes both to the
 * constructor. attach has to run before get, since both binding fields stay null until then.
 */
package mx.org.cydemex.gaceta.configuration;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.utils.HttpUtils;

/**
 * A binding for {@link mx.org.cydemex.gaceta.configuration.ConfigService}.
 **/
public final class ConfigService$$InjectAdapter extends Binding<ConfigService> implements
    Provider<ConfigService>
{
    private Binding<ConfigXmlParser> configParser;
    private Binding<HttpUtils> httpUtils;

    public ConfigService$$InjectAdapter()
    {
        // The true flag marks the binding as a singleton, in line with @Singleton on
        // ConfigService.
        super("mx.org.cydemex.gaceta.configuration.ConfigService",
              "members/mx.org.cydemex.gaceta.configuration.ConfigService", true,
              ConfigService.class);
    }

    public void attach(Linker linker)
    {
        configParser = (Binding<ConfigXmlParser>) linker.requestBinding(
            "mx.org.cydemex.gaceta.configuration.ConfigXmlParser", ConfigService.class);
        httpUtils = (Binding<HttpUtils>) linker.requestBinding("mx.org.cydemex.gaceta.utils.HttpUtils", ConfigService.class);
    }

    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        getBindings.add(configParser);
        getBindings.add(httpUtils);
    }

    public ConfigService get()
    {
        return new ConfigService(configParser.get(), httpUtils.get());
    }

}
