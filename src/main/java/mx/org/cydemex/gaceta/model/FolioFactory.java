package mx.org.cydemex.gaceta.model;

import dagger.ObjectGraph;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.model.vo.FolioDescriptor;
import mx.org.cydemex.gaceta.purchasing.Receipt;

/**
 * Makes new model objects: each gets its database id and is injected through the application
 * graph before it is returned.
 */
@Singleton
public class FolioFactory {

    /**
     * Every object made here is injected through this graph before it is returned.
     */
    @Inject
    ObjectGraph _applicationGraph;

    @Inject
    public FolioFactory() {
    }

    /**
     * A folio made from what the server says about it.
     */
    public Folio createFolio(FolioDescriptor descriptor) {
        Folio folio = new Folio();
        // The folio gets its id before injection, and is injected before it takes the descriptor,
        // so its injected members are in place when updateWith runs with the folio's own key.
        folio.init(descriptor.id);
        _applicationGraph.inject(folio);
        folio.updateWith(folio._modificationKey, descriptor);
        return folio;
    }

    /**
     * A folio unpacked in a folder (opened from the storage card): named after the folder, read
     * from it in place and never stored.
     */
    public Folio createLocalFolio(File folioDirectory) {
        Folio folio = new Folio();
        // The folder name is the folio's id, so two folders with the same name give folios with
        // the same id.
        folio.init(folioDirectory.getName());
        folio.initLocal(folioDirectory);
        _applicationGraph.inject(folio);
        return folio;
    }

    Section createSection(Folio folio, String id) {
        Section section = new Section();
        section.init(id, folio);
        _applicationGraph.inject(section);
        return section;
    }

    Article createArticle(Folio folio, Section section, String id) {
        Article article = new Article();
        article.init(id, folio, section);
        _applicationGraph.inject(article);
        return article;
    }

    OtherFolioPart createOtherFolioPart(Folio folio, Section section, String id) {
        OtherFolioPart part = new OtherFolioPart();
        part.init(id, folio, section);
        _applicationGraph.inject(part);
        return part;
    }

    public Subscription createSubscription(Receipt receipt) {
        Subscription subscription = new Subscription();
        subscription.init(receipt);
        _applicationGraph.inject(subscription);
        return subscription;
    }
}
