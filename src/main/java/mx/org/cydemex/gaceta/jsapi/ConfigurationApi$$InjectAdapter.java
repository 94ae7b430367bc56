/*
 * Provides ConfigurationApi to the Dagger graph without making it a singleton, so each get call
 * builds a new instance. attach requests the DeviceUtils and ExternalIntentHandler bindings plus
 * the members binding of JsApiService. getDependencies reports the first two as constructor
 * dependencies and the last as a members dependency. get passes both helpers to the constructor in
 * that order, then injects inherited fields.
 */
package mx.org.cydemex.gaceta.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.utils.DeviceUtils;
import mx.org.cydemex.gaceta.utils.ExternalIntentHandler;

public final class ConfigurationApi$$InjectAdapter extends Binding<ConfigurationApi> implements MembersInjector<ConfigurationApi>, Provider<ConfigurationApi> {
  private Binding<DeviceUtils> deviceUtils;
  private Binding<ExternalIntentHandler> externalIntentHandler;
  private Binding<JsApiService> supertype;

  public ConfigurationApi$$InjectAdapter() {
    // false is the singleton flag, unlike in the other adapters, and it matches the absence of
    // @Singleton on ConfigurationApi.
    super("mx.org.cydemex.gaceta.jsapi.ConfigurationApi", "members/mx.org.cydemex.gaceta.jsapi.ConfigurationApi", false, ConfigurationApi.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("mx.org.cydemex.gaceta.utils.DeviceUtils", ConfigurationApi.class);
    externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("mx.org.cydemex.gaceta.utils.ExternalIntentHandler", ConfigurationApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/mx.org.cydemex.gaceta.jsapi.JsApiService", ConfigurationApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(deviceUtils);
    getBindings.add(externalIntentHandler);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ConfigurationApi get() {
    ConfigurationApi result = new ConfigurationApi(deviceUtils.get(), externalIntentHandler.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConfigurationApi object) {
    supertype.injectMembers(object);
  }

}
