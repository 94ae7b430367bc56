/*
 * Base for view models that pair a non-null model object with its Article, receive an injected
 * SignalFactory at construction, and share a read/write lock that subclasses use to guard their
 * mutable state.
 */
package mx.org.cydemex.gaceta.folioview.model;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.signal.SignalFactory;

public abstract class ContentViewModel<T> {

    public enum DispatchChange {
        YES,
        NO
    }

    public final T model;
    public final Article article;

    @Inject
    SignalFactory _signalFactory;

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _writeLock = _lock.writeLock(), _readLock = _lock.readLock();

    public ContentViewModel(T model, Article article) {
        // A null model is rejected before any field is set; a null article is accepted.
        if (model == null) {
            throw new IllegalArgumentException("Overlay must not be null");
        }

        this.model = model;

        this.article = article;

        // Injection runs inside this constructor, so _signalFactory is already set when subclass
        // constructor bodies create their signals.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

}
