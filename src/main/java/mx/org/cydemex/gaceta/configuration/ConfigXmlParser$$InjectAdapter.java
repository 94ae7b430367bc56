/*
 * Dagger binding for ConfigXmlParser, whose constructor takes no arguments. get creates the object
 * with new and then runs injectMembers, which passes it to the BaseXmlParser members binding so
 * the fields declared there are filled. attach must run before get or injectMembers, because
 * supertype is null until the Linker supplies it. getDependencies lists it as a members-injection
 * dependency rather than a get dependency.
 */
package mx.org.cydemex.gaceta.configuration;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.utils.BaseXmlParser;

/**
 * A binding for {@link mx.org.cydemex.gaceta.configuration.ConfigXmlParser}.
 **/
public final class ConfigXmlParser$$InjectAdapter extends Binding<ConfigXmlParser> implements
    MembersInjector<ConfigXmlParser>, Provider<ConfigXmlParser>
{
    private Binding<BaseXmlParser> supertype;

    public ConfigXmlParser$$InjectAdapter()
    {
        super("mx.org.cydemex.gaceta.configuration.ConfigXmlParser",
              "members/mx.org.cydemex.gaceta.configuration.ConfigXmlParser", true,
              ConfigXmlParser.class);
    }

    public void attach(Linker linker)
    {
        supertype = (Binding<BaseXmlParser>) linker
            .requestBinding("members/mx.org.cydemex.gaceta.utils.BaseXmlParser",
                            ConfigXmlParser.class, false, true);
    }

    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(supertype);
    }

    public ConfigXmlParser get()
    {
        ConfigXmlParser result = new ConfigXmlParser();
        injectMembers(result);
        return result;
    }

    public void injectMembers(ConfigXmlParser object)
    {
        supertype.injectMembers(object);
    }

}
