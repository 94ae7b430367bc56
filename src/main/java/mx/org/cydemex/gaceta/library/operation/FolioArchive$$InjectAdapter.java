/*
 * Supplies and fills FolioArchive instances for the Dagger object graph. attach asks the Linker
 * for one binding per injected field, plus the members binding of the Operation supertype.
 * getDependencies reports all of them as members-injection dependencies. get builds a FolioArchive
 * with its no-argument constructor and hands it to injectMembers, which assigns each field from
 * its binding and then lets the supertype binding fill the inherited members. attach must run
 * before get or injectMembers, because every binding field stays null until then.
 */
package mx.org.cydemex.gaceta.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.auth.AuthenticationProvider;
import mx.org.cydemex.gaceta.configuration.SettingsService;
import mx.org.cydemex.gaceta.content.MediaPlaybackManager;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.utils.FileUtils;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;

/**
 * A per-class injection adapter for {@link FolioArchive}.
 * Injects instances of this type using the no-arguments constructor.
 * Injects members of this type using field and method injections,
 * including inherited members.
 */
public final class FolioArchive$$InjectAdapter extends Binding<FolioArchive>
    implements MembersInjector<FolioArchive>, Provider<FolioArchive> {
  private Binding<FileUtils> _fileUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<LibraryModel> _libraryModel;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DownloadManager> _downloadManager;
  private Binding<MediaPlaybackManager> _mediaPlaybackManager;
  private Binding<Operation> supertype;

  public FolioArchive$$InjectAdapter() {
    // The first key is the provision key and the second is the members-injection key; false marks
    // the binding as not singleton-scoped, so each get call builds a new FolioArchive.
    super("mx.org.cydemex.gaceta.library.operation.FolioArchive", "members/mx.org.cydemex.gaceta.library.operation.FolioArchive", false,
        FolioArchive.class);
  }

  /**
   * Used internally to link bindings/provider together.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified class names and must match the keys the providing modules register;
    // FolioArchive is named as the requiring type so that a linking error points at it.
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("mx.org.cydemex.gaceta.utils.FileUtils", FolioArchive.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("mx.org.cydemex.gaceta.configuration.SettingsService", FolioArchive.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("mx.org.cydemex.gaceta.auth.AuthenticationProvider", FolioArchive.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("mx.org.cydemex.gaceta.library.model.LibraryModel", FolioArchive.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor", FolioArchive.class);
    _downloadManager = (Binding<DownloadManager>) linker.requestBinding("mx.org.cydemex.gaceta.library.operation.DownloadManager", FolioArchive.class);
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("mx.org.cydemex.gaceta.content.MediaPlaybackManager", FolioArchive.class);
    // The members key asks only for Operation's field injection, not for a new instance, so it
    // adds the inherited members to an object that already exists.
    supertype = (Binding<Operation>) linker.requestBinding(
        "members/mx.org.cydemex.gaceta.library.operation.Operation", FolioArchive.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members set and none into the get set, because the constructor
    // takes no arguments and all dependencies arrive through fields.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(_mediaPlaybackManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public FolioArchive get() {
    FolioArchive result = new FolioArchive();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioArchive object) {
    // The targets are package-private fields of FolioArchive, which is why this adapter lives in
    // the same package and can assign them directly.
    object._fileUtils = _fileUtils.get();
    object._settingsService = _settingsService.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._libraryModel = _libraryModel.get();
    object._executor = _executor.get();
    object._downloadManager = _downloadManager.get();
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
    // Inherited Operation members are injected last, after all of this class's own fields are set.
    supertype.injectMembers(object);
  }

}
