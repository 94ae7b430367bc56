/*
 * Dagger binding that builds LocalSettingsReader by passing the Context binding's instance to its
 * constructor. attach must resolve that Context binding from the Linker before get is called, and
 * getDependencies reports it so the graph can be validated. The true flag in the constructor marks
 * the binding as a singleton.
 */
package mx.org.cydemex.gaceta.configuration;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link mx.org.cydemex.gaceta.configuration.LocalSettingsReader}.
 **/
public final class LocalSettingsReader$$InjectAdapter extends Binding<LocalSettingsReader>
    implements Provider<LocalSettingsReader>
{
    private Binding<Context> context;

    public LocalSettingsReader$$InjectAdapter()
    {
        super("mx.org.cydemex.gaceta.configuration.LocalSettingsReader",
              "members/mx.org.cydemex.gaceta.configuration.LocalSettingsReader", true,
              LocalSettingsReader.class);
    }

    public void attach(Linker linker)
    {
        context = (Binding<Context>) linker.requestBinding("android.content.Context", LocalSettingsReader.class);
    }

    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        getBindings.add(context);
    }

    public LocalSettingsReader get()
    {
        return new LocalSettingsReader(context.get());
    }

}
