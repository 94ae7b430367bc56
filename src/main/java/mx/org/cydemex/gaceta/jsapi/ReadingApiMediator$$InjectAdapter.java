/*
 * Acts as the Dagger 1 members-injection binding for ReadingApiMediator, filling fields on an
 * instance built elsewhere. `attach` resolves one binding for each of the seven API fields, plus
 * the binding for the JsApiMediator parent. `getDependencies` reports all of them as injection
 * dependencies. `injectMembers` then copies each resolved instance into the matching field and
 * passes the object to the parent's binding. `attach` must run before `injectMembers`, because
 * each binding field stays null until the linker fills it.
 */
package mx.org.cydemex.gaceta.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ReadingApiMediator$$InjectAdapter
    extends Binding<ReadingApiMediator>
    implements MembersInjector<ReadingApiMediator> {
  private Binding<AnalyticsApi> _analyticsApi;
  private Binding<ConfigurationApi> _configurationApi;
  private Binding<DeviceApi> _deviceApi;
  private Binding<DialogApi> _dialogApi;
  private Binding<FolioDataApi> _folioDataApi;
  private Binding<ReadingApi> _readingApi;
  private Binding<TransactionApi> _transactionApi;
  private Binding<JsApiMediator> supertype;

  public ReadingApiMediator$$InjectAdapter() {
    // The provide key is null and only the "members/" key is given, so this binding never creates
    // a ReadingApiMediator; it only injects fields into one.
    super(null, "members/mx.org.cydemex.gaceta.jsapi.ReadingApiMediator", false, ReadingApiMediator.class);
  }

  @Override
  public void attach(Linker linker) {
    _transactionApi = (Binding<TransactionApi>) linker.requestBinding("mx.org.cydemex.gaceta.jsapi.TransactionApi", ReadingApiMediator.class);
    _dialogApi = (Binding<DialogApi>) linker.requestBinding("mx.org.cydemex.gaceta.jsapi.DialogApi", ReadingApiMediator.class);
    _deviceApi = (Binding<DeviceApi>) linker.requestBinding("mx.org.cydemex.gaceta.jsapi.DeviceApi", ReadingApiMediator.class);
    _configurationApi = (Binding<ConfigurationApi>) linker.requestBinding("mx.org.cydemex.gaceta.jsapi.ConfigurationApi", ReadingApiMediator.class);
    _analyticsApi = (Binding<AnalyticsApi>) linker.requestBinding("mx.org.cydemex.gaceta.jsapi.AnalyticsApi", ReadingApiMediator.class);
    _readingApi = (Binding<ReadingApi>) linker.requestBinding("mx.org.cydemex.gaceta.jsapi.ReadingApi", ReadingApiMediator.class);
    _folioDataApi = (Binding<FolioDataApi>) linker.requestBinding("mx.org.cydemex.gaceta.jsapi.FolioDataApi", ReadingApiMediator.class);
    // The parent is requested under its members key, so that binding injects JsApiMediator's own
    // fields into this same object rather than providing a new one.
    supertype = (Binding<JsApiMediator>) linker.requestBinding("members/mx.org.cydemex.gaceta.jsapi.JsApiMediator", ReadingApiMediator.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    // Every dependency goes into `injectBindings` and none into `getBindings`, since no
    // constructor arguments are resolved here.
    injectBindings.add(_transactionApi);
    injectBindings.add(_dialogApi);
    injectBindings.add(_deviceApi);
    injectBindings.add(_configurationApi);
    injectBindings.add(_analyticsApi);
    injectBindings.add(_readingApi);
    injectBindings.add(_folioDataApi);
    injectBindings.add(supertype);
  }

  @Override
  public void injectMembers(ReadingApiMediator object) {
    // Subclass fields are set first; the parent's fields follow through the supertype binding.
    object._transactionApi = _transactionApi.get();
    object._dialogApi = _dialogApi.get();
    object._deviceApi = _deviceApi.get();
    object._configurationApi = _configurationApi.get();
    object._analyticsApi = _analyticsApi.get();
    object._readingApi = _readingApi.get();
    object._folioDataApi = _folioDataApi.get();
    supertype.injectMembers(object);
  }
}
