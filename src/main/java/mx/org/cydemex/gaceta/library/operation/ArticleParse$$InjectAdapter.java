/*
 * Fills the injected fields of an ArticleParse that already exists; the null provide key means the
 * graph cannot construct one. attach resolves one binding per field plus the members binding of
 * the superclass Operation. getDependencies reports all of them as member dependencies.
 * injectMembers sets the fields and then delegates to the Operation binding, so inherited fields
 * are filled too. attach must run before injectMembers.
 */
package mx.org.cydemex.gaceta.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import mx.org.cydemex.gaceta.foliomodel.parser.FolioXmlReader;
import mx.org.cydemex.gaceta.logging.LoggingService;
import mx.org.cydemex.gaceta.persistence.PersistenceManager;
import mx.org.cydemex.gaceta.utils.FileUtils;
import mx.org.cydemex.gaceta.utils.factories.StreamFactory;

/**
 * This class is responsible for constructing instances of {@link ArticleParse} and injecting them
 * with dependencies marked with @Inject annotations.
 */
public final class ArticleParse$$InjectAdapter extends Binding<ArticleParse> implements MembersInjector<ArticleParse> {

  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<LoggingService> _loggingService;
  private Binding<Operation> operationBinding;

  public ArticleParse$$InjectAdapter() {
    // false marks the binding as not a singleton, and the members/ key is the only way to reach
    // it.
    super(null, "members/mx.org.cydemex.gaceta.library.operation.ArticleParse", false, ArticleParse.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("mx.org.cydemex.gaceta.foliomodel.parser.FolioXmlReader", ArticleParse.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("mx.org.cydemex.gaceta.utils.factories.StreamFactory", ArticleParse.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("mx.org.cydemex.gaceta.utils.FileUtils", ArticleParse.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("mx.org.cydemex.gaceta.persistence.PersistenceManager", ArticleParse.class);
    _loggingService = (Binding<LoggingService>) linker.requestBinding("mx.org.cydemex.gaceta.logging.LoggingService", ArticleParse.class);
    // Requests the members binding for Operation rather than a provider, so this adapter can
    // inject the superclass's fields into the same object.
    operationBinding = (Binding<Operation>) linker.requestBinding("members/mx.org.cydemex.gaceta.library.operation.Operation", ArticleParse.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(operationBinding);
  }

  @Override
  public void injectMembers(ArticleParse object) {
    object._folioXmlReader = _folioXmlReader.get();
    object._streamFactory = _streamFactory.get();
    object._fileUtils = _fileUtils.get();
    object._persistenceManager = _persistenceManager.get();
    object._loggingService = _loggingService.get();
    // Runs after the subclass's own fields are set and fills the fields ArticleParse inherits from
    // Operation.
    operationBinding.injectMembers(object);
  }
}
