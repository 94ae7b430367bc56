/*
 * Registers DeviceApi with the Dagger graph as a singleton binding. attach looks up DeviceUtils,
 * NetworkUtils and PurchasingServiceFactory plus the members binding of JsApiService.
 * getDependencies returns the first three as constructor dependencies and the last as a members
 * dependency. get calls the constructor with the three values in the order of its parameter list,
 * then injects inherited members. injectMembers only delegates to the JsApiService binding, since
 * DeviceApi declares no injected fields of its own.
 */
package mx.org.cydemex.gaceta.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.purchasing.PurchasingServiceFactory;
import mx.org.cydemex.gaceta.utils.DeviceUtils;
import mx.org.cydemex.gaceta.utils.NetworkUtils;

public final class DeviceApi$$InjectAdapter extends Binding<DeviceApi> implements MembersInjector<DeviceApi>, Provider<DeviceApi> {
  private Binding<DeviceUtils> deviceUtils;
  private Binding<NetworkUtils> networkUtils;
  private Binding<PurchasingServiceFactory> purchasingServiceFactory;
  private Binding<JsApiService> supertype;

  public DeviceApi$$InjectAdapter() {
    super("mx.org.cydemex.gaceta.jsapi.DeviceApi", "members/mx.org.cydemex.gaceta.jsapi.DeviceApi", true, DeviceApi.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("mx.org.cydemex.gaceta.utils.DeviceUtils", DeviceApi.class);
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("mx.org.cydemex.gaceta.utils.NetworkUtils", DeviceApi.class);
    purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("mx.org.cydemex.gaceta.purchasing.PurchasingServiceFactory", DeviceApi.class);
    // The members/ key asks only for field injection of the superclass, not for a way to construct
    // a JsApiService.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/mx.org.cydemex.gaceta.jsapi.JsApiService", DeviceApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(deviceUtils);
    getBindings.add(networkUtils);
    getBindings.add(purchasingServiceFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public DeviceApi get() {
    DeviceApi result = new DeviceApi(deviceUtils.get(), networkUtils.get(), purchasingServiceFactory.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DeviceApi object) {
    supertype.injectMembers(object);
  }

}
