/*
 * Dagger members-injection binding for ViewFolio. attach requests the folio open controller and
 * the Operation members binding. injectMembers sets the controller field and then lets the
 * Operation binding fill inherited fields, so attach has to run first.
 */
package mx.org.cydemex.gaceta.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import mx.org.cydemex.gaceta.library.FolioOpenController;

public final class ViewFolio$$InjectAdapter extends Binding<ViewFolio> implements MembersInjector<ViewFolio> {
  private Binding<FolioOpenController> _folioOpenController;
  private Binding<Operation> supertype;

  public ViewFolio$$InjectAdapter() {
    super(null, "members/mx.org.cydemex.gaceta.library.operation.ViewFolio", false, ViewFolio.class);
  }

  @Override
  public void attach(Linker linker) {
    _folioOpenController = (Binding<FolioOpenController>) linker.requestBinding("mx.org.cydemex.gaceta.library.FolioOpenController", ViewFolio.class);
    supertype = (Binding<Operation>) linker.requestBinding("members/mx.org.cydemex.gaceta.library.operation.Operation", ViewFolio.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are declared as members-injection dependencies so the linker links them before
    // injection.
    injectMembersBindings.add(_folioOpenController);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ViewFolio object) {
    object._folioOpenController = _folioOpenController.get();
    // The superclass fields are injected after ViewFolio's own field.
    supertype.injectMembers(object);
  }

}
