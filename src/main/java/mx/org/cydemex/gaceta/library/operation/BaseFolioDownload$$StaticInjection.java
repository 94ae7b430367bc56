/*
 * Fills BaseFolioDownload's static PersistenceManager field, which every instance shares. attach
 * resolves the binding by its fully qualified type name, and inject, valid only after attach has
 * run, assigns the bound value to the static field.
 */
package mx.org.cydemex.gaceta.library.operation;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import mx.org.cydemex.gaceta.persistence.PersistenceManager;

/**
 * A per object static initializer created by Dagger for classes
 * with dependencies injected into static fields.
 */
public final class BaseFolioDownload$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  public BaseFolioDownload$$StaticInjection() {
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("mx.org.cydemex.gaceta.persistence.PersistenceManager", BaseFolioDownload.class);
  }

  @Override public void inject() {
    BaseFolioDownload._persistenceManager = _persistenceManager.get();
  }
}
