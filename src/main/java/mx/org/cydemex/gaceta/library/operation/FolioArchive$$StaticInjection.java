/*
 * Fills FolioArchive's static PersistenceManager field, which FolioArchive.getDao needs before it
 * can create its DAO. attach requests the binding from the Linker, and inject, which must come
 * after attach, writes the resolved instance into the static field.
 */
package mx.org.cydemex.gaceta.library.operation;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import mx.org.cydemex.gaceta.persistence.PersistenceManager;

/**
 * A static injection adapter for {@link FolioArchive}.
 */
public final class FolioArchive$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("mx.org.cydemex.gaceta.persistence.PersistenceManager", FolioArchive.class);
  }

  @Override
  public void inject() {
    FolioArchive._persistenceManager = _persistenceManager.get();
  }
}
