package mx.org.cydemex.gaceta.folioview.controller;

import java.util.List;
import java.util.Stack;

import mx.org.cydemex.gaceta.foliomodel.Dimension;
import mx.org.cydemex.gaceta.foliomodel.LayoutType;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.model.PropertyChange;
import mx.org.cydemex.gaceta.model.ScrollPosition;
import mx.org.cydemex.gaceta.signal.ChangeSignalMessage;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.signal.SignalFactory;

public class FolioBackStackManager {
    FolioViewUtils _folioViewUtils;

    /** Maximum number of saved reading positions */
    private static final int MAX_SAVED_READING_POSITIONS = 26;
    /**
     * Sentinel meaning "no article position saved"; it is compared by identity in
     * goBackToLastSavedLocation.
     */
    private static final ScrollPosition DEFAULT_ARTICLE_POSITION = new ScrollPosition(-1, -1, -1, -1);

    private final SignalFactory.SignalImpl<Void> _newPositionSavedSignal;
    private final SignalFactory.SignalImpl<Void> _navigatedBackSignal;

    private class ReadingPosition {
        public ScrollPosition folioPosition = ScrollPosition.BEGINNING;
        public ScrollPosition articlePosition = DEFAULT_ARTICLE_POSITION;
    }

    /**
     * The folio model object for which this controller manages the view
     */
    private Folio _folio = null;

    private Stack<ReadingPosition> _readingPositions = new Stack<>();

    /**
     * Creates the back stack manager for the given folio and starts
     * tracking its reading positions.
     */
    FolioBackStackManager(Folio folio, SignalFactory signalFactory, FolioViewUtils folioViewUtils) {
        if(folio == null)
            throw new IllegalArgumentException("Null Folio passed into FolioBackStackManager");

        _folioViewUtils = folioViewUtils;
        _newPositionSavedSignal = signalFactory.createSignal();
        _navigatedBackSignal = signalFactory.createSignal();
        _folio = folio;

        // Attach handlers for changes in the folio scroll position
        _folio.getScrollPositionChangedSignal().add(_folioPositionChangedHandler);

        // Add handlers to all articles and look for changes to their loaded
        // state and manage the scroll position response
        for(Article article : _folio.getArticles()) {
            article.getChangedSignal().add(_changeHandler);

            // If the article is loaded, attach handlers and save the
            // reading position if the article is focused
            if(article.isArticleManifestLoaded()) {
                // Already-loaded articles get the same handling they would get from the
                // manifest-loaded signal.
                parsedArticle(article);
            }
        }
    }

    private void parsedArticle(Article article) {

        // For horizontally paged articles, continue to track the user's
        // reading position. Otherwise, stop tracking the position because
        // the entire article is viewable as the user scrolls up and down
        if(_folioViewUtils.getCurrentArticleLayoutPolicy(article, null) ==
                LayoutType.HORIZONTAL) {
            article.getScrollPositionChangedSignal().add(
                    _horizontalArticlePositionChangedHandler);
        }

        if(_folio.getArticles().indexOf(article) ==
                _folio.getScrollPosition().getFocusIndex()) {
            // If the entire folio is focused on this article
            // then save the current reading position
            saveCurrentReadingPosition();
        }
    }

    private void saveReadingPosition(ReadingPosition readingPosition) {
        // save our location
        _readingPositions.push(readingPosition);
        if (_readingPositions.size() > MAX_SAVED_READING_POSITIONS)
        {
            // Removes the bottom of the stack, the oldest entry, so the newest positions are kept.
            _readingPositions.remove(0);
        }

        // A lone entry has no earlier position to return to, so listeners are told only once going
        // back is possible.
        if (canGoToPreviousReadingPosition())
        {
            _newPositionSavedSignal.dispatch(null);
        }
    }

    private void saveCurrentReadingPosition() {
        ReadingPosition readingPos;
        boolean folioPositionChanged;

        // With an empty stack the baseline is the current folio position and is always treated as
        // changed, so the first position is saved.
        if (_readingPositions.isEmpty())
        {
            // nothing saved yet, start from the current folio position
            readingPos = new ReadingPosition();
            readingPos.folioPosition = _folio.getScrollPosition();

            folioPositionChanged = true;
        }
        else
        {
            // compare against the last saved position
            readingPos = _readingPositions.peek();
            folioPositionChanged = false;
        }

        // Save the folio position, detecting whether the user did a horizontal
        // scroll of the folio itself.
        ScrollPosition prevFolioPos = readingPos.folioPosition;
        int prevFocusIndex = prevFolioPos.getFocusIndex();
        int currFocusIndex = _folio.getScrollPosition().getFocusIndex();

        ReadingPosition readingPositionToSave = new ReadingPosition();
        // Keeps the previous folio position unless the focused article changed below.
        readingPositionToSave.folioPosition = prevFolioPos;

        // Read the current folio source dimension, which also gives the current
        // device orientation
        Dimension folioSourceDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);

        // Check the folio's binding
        if(_folio.isRightBinding() && ScrollPosition.BEGINNING.equals(prevFolioPos)) {
            // If the folio position is at the beginning of a right bound folio,
            // don't interpret a position change to the first article as a
            // user folio change.
            folioPositionChanged = false;
        }
        else if (currFocusIndex != prevFocusIndex)
        {
            // For example, a width of 1024 and focus index 3 give an x offset of 3072.
            readingPositionToSave.folioPosition =
                    new ScrollPosition(
                            folioSourceDimensions.width * currFocusIndex,
                            currFocusIndex,
                            currFocusIndex,
                            currFocusIndex);

            folioPositionChanged = true;
        }

        boolean shouldSaveLocation = false;

        // Assumes the focus index lies within the article list; a value outside it throws.
        Article currentArticle = _folio.getArticles().get(currFocusIndex);
        LayoutType articleLayoutPolicy = currentArticle.getPortraitLayoutPolicy();
        // Articles without a portrait layout policy are never saved.
        if (articleLayoutPolicy != null)
        {
            if (articleLayoutPolicy == LayoutType.HORIZONTAL) {
                int prevArticleFirstIndex = readingPos.articlePosition.getFirstIndex();

                // Horizontal article layout policy
                ScrollPosition articleViewPosition = currentArticle.getScrollPosition();

                int articleFirstIndex = articleViewPosition.getFirstIndex();
                int articleLastIndex = articleViewPosition.getLastIndex();

                if(_folio.isRightBinding() &&
                        ScrollPosition.BEGINNING.equals(articleViewPosition)) {
                    // If we are positioned at the beginning of the right bound folio,
                    // don't interpret it as an article scroll.
                    // Do nothing
                }
                else if(articleFirstIndex < prevArticleFirstIndex &&
                        articleLastIndex < prevArticleFirstIndex) {
                    readingPositionToSave.articlePosition =
                            new ScrollPosition(
                                    folioSourceDimensions.width * articleLastIndex,
                                    articleLastIndex,
                                    articleLastIndex,
                                    articleLastIndex);
                    shouldSaveLocation = true;
                }
                else if (articleFirstIndex > prevArticleFirstIndex &&
                        articleLastIndex > prevArticleFirstIndex) {

                    readingPositionToSave.articlePosition =
                            new ScrollPosition(
                                    folioSourceDimensions.width * articleFirstIndex,
                                    articleFirstIndex,
                                    articleFirstIndex,
                                    articleFirstIndex);
                    shouldSaveLocation = true;
                }
                else
                {
                    readingPositionToSave.articlePosition = articleViewPosition;
                    // Within the same page span, only a change of folio position makes a new
                    // entry.
                    shouldSaveLocation = folioPositionChanged;
                }
            }
            else
            {
                shouldSaveLocation = folioPositionChanged;
            }
        }

        if(shouldSaveLocation)
            saveReadingPosition(readingPositionToSave);
    }

    /**
     * The signal handler for when the folio horizontal scroll position changes.
     */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioPositionChangedHandler =
            new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
            // Changes made by this manager while navigating back are skipped, so going back does
            // not push new entries.
            if(message.getSender() != FolioBackStackManager.this) {
                // The position was not changed through this back controller, so
                // save the new position
                saveCurrentReadingPosition();
            }
        }
    };

    /**
     * The signal handler for when the article horizontal scroll position changes
     */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _horizontalArticlePositionChangedHandler =
            new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
            if(message.getSender() != FolioBackStackManager.this) {
                // The position was not changed through this back controller, so
                // save the new position
                saveCurrentReadingPosition();
            }
        }
    };

    /**
     * The signal handler for when the articles in the folio become loaded
     */
    private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler =
            new Signal.Handler<List<PropertyChange<Article>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Article>> message) {
            for(PropertyChange<Article> change : message) {
                if(!change.getPropertyName().equals("isArticleManifestLoaded"))
                    continue;
                // The article's loading status property has changed
                parsedArticle(change.getChangedObject());
                break;
            }
        }
    };

    /**
     * Navigates to the previously saved position of the folio, if there is one.
     */
    public void goBackToLastSavedLocation() {
        if (canGoToPreviousReadingPosition())
        {
            // Drops the current position; the one below becomes the target and stays on the stack
            // as the new top.
            _readingPositions.pop();

            ReadingPosition readingPos = _readingPositions.peek();

            ScrollPosition folioPosition = readingPos.folioPosition;

            // The article position is set before the folio position, so the article is already on
            // the right page when it comes into focus.
            if (readingPos.articlePosition != DEFAULT_ARTICLE_POSITION)
            {
                // first set the article position
                _folio.getArticles().get(
                        folioPosition.getFocusIndex()).setScrollPosition(
                                readingPos.articlePosition, this, true);
            }

            _folio.setScrollPosition(folioPosition, this, true);

            _navigatedBackSignal.dispatch(null);
        }
    }

    public boolean canGoToPreviousReadingPosition() {
        // Needs at least two entries: the current position and one to go back to.
        return _readingPositions.size() >= 2;
    }

    public Signal<Void> getNewPositionSavedSignal() {
        return _newPositionSavedSignal;
    }

    public SignalFactory.SignalImpl<Void> getNavigatedBackSignal() {
        return _navigatedBackSignal;
    }
}
