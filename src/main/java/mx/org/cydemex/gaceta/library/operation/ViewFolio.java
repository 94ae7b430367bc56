/*
 * Opens a given folio through the injected folio open controller, with that folio set as the
 * operation's owner after construction.
 */
package mx.org.cydemex.gaceta.library.operation;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.library.FolioOpenController;
import mx.org.cydemex.gaceta.model.Folio;

public class ViewFolio extends Operation<Void> {

    @Inject
    FolioOpenController _folioOpenController;

    Folio _folio;

    protected ViewFolio(Folio folio) {
        super(false);
        _folio = folio;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        setOwner(_folio);
    }

    @Override
    protected void doWork() throws Throwable {
        _folioOpenController.openFolio(_folio);
    }

}
