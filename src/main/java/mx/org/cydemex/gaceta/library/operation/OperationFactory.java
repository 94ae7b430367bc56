/*
 * Builds the library's operations and readies each one before handing it back. Each creator
 * follows one sequence: construct with the given arguments, set the id where the type takes one,
 * inject fields from the application graph, then call postConstruct. The folio and section
 * creators attach their model object only after that. Overloads without an id pass null; when such
 * an operation is registered with OperationManager, registerOperation replaces a null id with a
 * generated "Native-" one. The injected graph is the only shared state, so no creator may run
 * before field injection has filled it.
 */
package mx.org.cydemex.gaceta.library.operation;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.FolioPart;
import mx.org.cydemex.gaceta.model.Orientation;
import mx.org.cydemex.gaceta.model.Section;
import mx.org.cydemex.gaceta.purchasing.PurchasingActivity;
import mx.org.cydemex.gaceta.purchasing.PurchasingService;
import mx.org.cydemex.gaceta.purchasing.Receipt;

/**
 * Centralized factory for producing the different {@link Operation Operations}. Each created
 * Operation is injected through the application graph and post-constructed before being returned.
 */

@Singleton
public class OperationFactory {

    /**
     * Filled by OperationFactory$$InjectAdapter.injectMembers right after the no-argument
     * constructor runs. Until then it is null, and any create call would throw
     * NullPointerException at inject.
     */
    @Inject
    ObjectGraph _applicationGraph;

    @Inject
    public OperationFactory() {
    }

    /**
     * Returns the operation already injected and post-constructed; nothing here registers or
     * starts it.
     */
    public LibraryUpdate createUpdate(String identifier, LibraryModel libraryModel) {
        LibraryUpdate operation = new LibraryUpdate(libraryModel);
        operation.setId(identifier);
        // Injection precedes postConstruct in each creator, so any injected field is already set
        // when postConstruct runs.
        _applicationGraph.inject(operation);
        operation.postConstruct();
        return operation;
    }

    public GetFolioInfo createGetFolioInfo(String identifier, String folioId, LibraryModel libraryModel) {
        GetFolioInfo operation = new GetFolioInfo(libraryModel, folioId);
        operation.setId(identifier);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        return operation;

    }

    /**
     * Null-id path: createUpdate(model) behaves exactly like createUpdate(null, model).
     */
    public LibraryUpdate createUpdate(LibraryModel libraryModel) {
        return createUpdate(null, libraryModel);
    }

    public SignIn createSignIn(String identifier, String username, String password, String deviceId) {
        SignIn signIn = new SignIn(username, password, deviceId);
        signIn.setId(identifier);
        _applicationGraph.inject(signIn);
        signIn.postConstruct();
        return signIn;
    }

    public SignIn createSignIn(String username, String password, String deviceId) {
        return createSignIn(null, username, password, deviceId);
    }

    public SignOut createSignOut(String identifier) {
        SignOut signOut = new SignOut();
        signOut.setId(identifier);
        _applicationGraph.inject(signOut);
        signOut.postConstruct();
        return signOut;
    }

    public SignOut createSignOut() {
        return createSignOut(null);
    }

    /**
     * A null id leaves the id unset, as in the other creators.
     */
    public Subscribe createSubscribe(String id, LibraryModel libraryModel, String username, PurchasingService.PurchaseResponse purchaseResponse) {

        Subscribe subscribe = new Subscribe(libraryModel, username, purchaseResponse);
        subscribe.setId(id);
        _applicationGraph.inject(subscribe);
        subscribe.postConstruct();
        return subscribe;
    }

    public FolioDownload createFolioDownload(String id, Folio folio) {
        FolioDownload download = new FolioDownload();
        download.setId(id);
        _applicationGraph.inject(download);
        download.postConstruct();
        // Unlike the creators that take a constructor argument, the folio is set after
        // postConstruct, so FolioDownload's postConstruct has not yet received this folio.
        // FolioUpdate and FolioArchive follow the same order.
        download.setFolio(folio);
        return download;
    }

    public FolioDownload createFolioDownload(Folio folio) {

        return createFolioDownload(null, folio);
    }

    public FolioUpdate createFolioUpdate(Folio folio) {
        return createFolioUpdate(null, folio);
    }

    public FolioUpdate createFolioUpdate(String id, Folio folio) {
        FolioUpdate update = new FolioUpdate();
        update.setId(id);
        _applicationGraph.inject(update);
        update.postConstruct();
        update.setFolio(folio);
        return update;
    }

    public FolioPurchase createFolioPurchase(Folio folio, PurchasingActivity purchasingActivity) {
        return createFolioPurchase(null, folio, purchasingActivity);
    }

    public FolioPurchase createFolioPurchase(String id, Folio folio, PurchasingActivity purchasingActivity) {
        FolioPurchase purchase = new FolioPurchase(folio, purchasingActivity);
        purchase.setId(id);
        _applicationGraph.inject(purchase);
        purchase.postConstruct();
        return purchase;
    }

    /**
     * This creator takes no id and never calls setId, so the operation keeps whatever id its
     * constructor leaves. The section, part and parse creators below do the same.
     */
    public RegisterReceipt createRegisterReceipt(Folio folio, Receipt receipt) {
        RegisterReceipt registration = new RegisterReceipt(folio, receipt);
        _applicationGraph.inject(registration);
        registration.postConstruct();
        return registration;
    }

    public FolioArchive createFolioArchive(Folio folio) {
        return createFolioArchive(null, folio);
    }

    public FolioArchive createFolioArchive(String id, Folio folio) {
        FolioArchive archive = new FolioArchive();
        archive.setId(id);
        _applicationGraph.inject(archive);
        archive.postConstruct();
        archive.setFolio(folio);
        return archive;
    }

    /**
     * desiredWidth and desiredHeight go to LoadPreview unchecked; zero or negative sizes are not
     * rejected here.
     */
    public LoadPreview createLoadPreview(String id, Folio folio, Orientation orientation, int desiredWidth, int desiredHeight) {
        LoadPreview loadPreview = new LoadPreview(folio, orientation, desiredWidth, desiredHeight);
        loadPreview.setId(id);
        _applicationGraph.inject(loadPreview);
        loadPreview.postConstruct();
        return loadPreview;

    }

    public ViewFolio createViewFolio(String id, Folio folio) {
        ViewFolio viewFolio = new ViewFolio(folio);
        viewFolio.setId(id);
        _applicationGraph.inject(viewFolio);
        viewFolio.postConstruct();
        return viewFolio;
    }

    public SectionDownload createSectionDownload(Section section) {
        SectionDownload download = new SectionDownload();
        _applicationGraph.inject(download);
        download.postConstruct();
        // The section is attached only after postConstruct, matching the order of the folio
        // creators.
        download.setSection(section);
        return download;
    }

    public SectionUpdate createSectionUpdate(Section section) {
        SectionUpdate action = new SectionUpdate();
        _applicationGraph.inject(action);
        action.postConstruct();
        action.setSection(section);
        return action;
    }

    /**
     * Creates a {@link PartDownload} for the given part. Its dependencies are filled in through
     * field injection from the application graph.
     */
    public PartDownload createPartDownload(FolioPart<?> folioPart) {
        // PartDownload takes its part through the constructor, so unlike SectionDownload it
        // already has it when postConstruct runs.
        PartDownload partDownload = new PartDownload(folioPart);
        _applicationGraph.inject(partDownload);
        partDownload.postConstruct();
        return partDownload;
    }

    /**
     * We create a {@link FolioParse} from here.
     *
     * @param folio
     *            the source Folio.
     * @param level
     *            the level passed on to the parse operation.
     */
    public FolioParse createFolioParse(Folio folio, int level) {
        // level is forwarded to the constructor unchanged; no range check happens here.
        FolioParse folioParse = new FolioParse(folio, level);
        _applicationGraph.inject(folioParse);
        folioParse.postConstruct();
        return folioParse;
    }

    public ArticleParse createArticleParse(Article article, boolean isRightBinding) {
        ArticleParse articleParse = new ArticleParse(article, isRightBinding);
        _applicationGraph.inject(articleParse);
        articleParse.postConstruct();
        return articleParse;
    }
}
