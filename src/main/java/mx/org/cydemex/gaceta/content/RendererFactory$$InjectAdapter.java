/*
 * Binding that builds and fills a RendererFactory for the Dagger dependency graph. attach asks the
 * linker for one binding per dependency. getDependencies reports the executor as a constructor
 * dependency and the other five as field dependencies. get() constructs the factory with the
 * executor and then calls injectMembers to assign the remaining fields, so attach must run before
 * get or injectMembers.
 */
package mx.org.cydemex.gaceta.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import mx.org.cydemex.gaceta.folioview.controller.FolioViewUtils;
import mx.org.cydemex.gaceta.image.BitmapFactory;
import mx.org.cydemex.gaceta.pdf.PdfManager;
import mx.org.cydemex.gaceta.utils.FileUtils;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;
import mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils;

public final class RendererFactory$$InjectAdapter extends Binding<RendererFactory> implements MembersInjector<RendererFactory>, Provider<RendererFactory> {
  private Binding<BackgroundExecutor> executor;
  private Binding<PdfManager> pdfManager;
  private Binding<FolioViewUtils> folioViewUtils;
  private Binding<BitmapFactory> bitmapFactory;
  private Binding<ThreadUtils> threadUtils;
  private Binding<FileUtils> fileUtils;

  /**
   * The first key names the type and the second names its members injection.
   */
  public RendererFactory$$InjectAdapter() {
    super("mx.org.cydemex.gaceta.content.RendererFactory", "members/mx.org.cydemex.gaceta.content.RendererFactory", true, RendererFactory.class);
  }

  @Override public void attach(Linker linker) {
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor", RendererFactory.class);
    pdfManager = (Binding<PdfManager>) linker.requestBinding("mx.org.cydemex.gaceta.pdf.PdfManager", RendererFactory.class);
    folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("mx.org.cydemex.gaceta.folioview.controller.FolioViewUtils", RendererFactory.class);
    bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("mx.org.cydemex.gaceta.image.BitmapFactory", RendererFactory.class);
    threadUtils = (Binding<ThreadUtils>) linker.requestBinding("mx.org.cydemex.gaceta.utils.concurrent.ThreadUtils", RendererFactory.class);
    fileUtils = (Binding<FileUtils>) linker.requestBinding("mx.org.cydemex.gaceta.utils.FileUtils", RendererFactory.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the executor is needed to construct the object, so it is listed as a get binding.
    getBindings.add(executor);
    // These five are assigned to fields after construction, so they are listed as members
    // bindings.
    injectMembersBindings.add(pdfManager);
    injectMembersBindings.add(folioViewUtils);
    injectMembersBindings.add(bitmapFactory);
    injectMembersBindings.add(threadUtils);
    injectMembersBindings.add(fileUtils);
  }

  @Override public RendererFactory get() {
    // Fields are injected right after construction, so the returned factory has all dependencies
    // set.
    RendererFactory result = new RendererFactory(executor.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(RendererFactory object) {
    object._pdfManager = pdfManager.get();
    object._folioViewUtils = folioViewUtils.get();
    object._bitmapFactory = bitmapFactory.get();
    object._threadUtils = threadUtils.get();
    object._fileUtils = fileUtils.get();
  }
}
