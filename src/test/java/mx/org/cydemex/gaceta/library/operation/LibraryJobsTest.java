/*
 * Runs the library's jobs through the app's LibraryModel and OperationFactory: catalog refresh,
 * sign-in and sign-out, folio purchase, receipt registration, download and subscription. Each test
 * then checks the state these jobs leave on the model, the folios and the EntitlementService.
 * Every operation is passed to finish, which waits until the operation has ended and the
 * OperationManager has let go of it, so the assertions read settled state. The purchase and
 * subscription tests first show LibraryActivity, which gives the store an activity and runs the
 * library's own refresh.
 */
package mx.org.cydemex.gaceta.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import mx.org.cydemex.gaceta.LibraryActivity;
import mx.org.cydemex.gaceta.ViewerExceptionCode;
import mx.org.cydemex.gaceta.entitlement.Entitlement;
import mx.org.cydemex.gaceta.entitlement.EntitlementService;
import mx.org.cydemex.gaceta.entitlement.exceptions.EntitlementException;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.library.operation.exceptions.FolioDownloadException;
import mx.org.cydemex.gaceta.library.operation.exceptions.PurchasingException;
import mx.org.cydemex.gaceta.model.Article;
import mx.org.cydemex.gaceta.model.Folio;
import mx.org.cydemex.gaceta.purchasing.Product;
import mx.org.cydemex.gaceta.purchasing.PurchasingService;
import mx.org.cydemex.gaceta.purchasing.PurchasingServiceFactory;
import mx.org.cydemex.gaceta.purchasing.Receipt;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;
import mx.org.cydemex.gaceta.testing.AppTestCase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The library's own jobs, started through LibraryModel as the app starts them. */
public class LibraryJobsTest extends AppTestCase {

	/**
	 * Waits until no pool thread is busy: operations persist and unpersist on the background
	 * executor after they end, and a late write would reach the next test's entities.
	 */
	@After
	public void awaitBackgroundWork() throws Exception {
		settle();
	}

	/**
	 * Polls for up to 20 seconds until no thread except the caller has a stack inside
	 * ThreadPoolExecutor.runWorker without also being in getTask. A pool worker that is in getTask
	 * is waiting for work, and one that is in runWorker alone is running a task. Threads outside
	 * any pool never show runWorker, so they never hold up the wait.
	 */
	static void settle() throws Exception {
		waitFor("idle background threads", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
					String stack = Arrays.toString(thread.getValue());
					if (thread.getKey() != Thread.currentThread() && stack.contains("ThreadPoolExecutor.runWorker")
							&& !stack.contains("ThreadPoolExecutor.getTask")) {
						return false;
					}
				}
				return true;
			}
		}, 20000);
	}

	/**
	 * A null operation fails the assertion before any waiting. Otherwise the method waits through
	 * awaitEnd, then polls for up to 10 seconds until the manager's current operations no longer
	 * include this instance.
	 */
	static void finish(final Operation<?> op) throws Exception {
		assertNotNull("the operation was not started", op);
		awaitEnd(op);
		// The owner and then the manager release a finished operation.
		final OperationManager manager = get(OperationManager.class);
		waitFor("release of " + op, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Matches by value, because the test holds the operation itself and not the key it
				// is listed under.
				return !manager.getCurrentOperations().containsValue(op);
			}
		}, 10000);
	}

	/**
	 * Starts an update on the app's LibraryModel and waits for it. The update must have completed,
	 * so later steps can rely on the catalog's folios being loaded.
	 */
	static LibraryModel refreshedLibrary() throws Exception {
		LibraryModel model = get(LibraryModel.class);
		LibraryUpdate update = model.update();
		finish(update);
		// String.valueOf turns a missing throwable into "null", so the failure message can be
		// built either way.
		assertEquals(String.valueOf(update.getThrowable()), OperationState.COMPLETED, update.getState());
		return model;
	}

	@Test
	public void refreshAddsTheCatalogFolios() throws Exception {
		LibraryModel model = refreshedLibrary();
		Folio free = model.getFolios().get("sample1");
		Folio paid = model.getFolios().get("sample2");
		assertTrue(free.isFree());
		assertFalse(paid.isFree());
		assertEquals(1, paid.getCurrentServerVersion());
		assertFalse(free.isInstalled());
		assertNotNull(model.getServerLastModifiedDate());
		// The catalog's folio element carries the entries of the folio's Folio.xml.
		Article a1 = free.getArticles().get(0);
		assertEquals("a1", a1.getId());
		assertEquals("Cover", a1.getTitle());
		assertTrue(a1.isEnableZooming());
		assertFalse(free.getArticles().get(1).isEnableZooming());
		// A second refresh with the catalog unchanged (304) keeps the folios.
		LibraryUpdate again = model.update();
		finish(again);
		assertEquals(OperationState.COMPLETED, again.getState());
		// A size of exactly 2 shows that the unchanged catalog neither dropped nor duplicated the
		// folios.
		assertEquals(2, model.getFolios().size());
	}

	@Test
	public void signInThenOut() throws Exception {
		LibraryModel model = refreshedLibrary();
		SignIn wrong = model.signIn("lector@gaceta.mx", "otra");
		finish(wrong);
		assertEquals(OperationState.FAILED, wrong.getState());
		assertEquals(ViewerExceptionCode.INVALID_CREDENTIALS,
				((EntitlementException) wrong.getThrowable()).getErrorCode());
		assertFalse(model.isSignedIn());

		SignIn signIn = model.signIn("suscriptor@gaceta.mx", "suscripcion");
		finish(signIn);
		assertEquals(OperationState.COMPLETED, signIn.getState());
		assertTrue(model.isSignedIn());
		assertEquals("subscription", model.getFolios().get("sample2").getEntitlementType());

		SignOut signOut = model.signOut();
		finish(signOut);
		assertEquals(OperationState.COMPLETED, signOut.getState());
		assertFalse(model.isSignedIn());
		assertNull(get(EntitlementService.class).getToken());
		assertTrue(Strings.isNullOrEmpty(model.getFolios().get("sample2").getEntitlementType()));
	}

	/** Shows the library as the app does; its fragment refreshes the library on creation. */
	private static LibraryActivity shownLibrary() throws Exception {
		// setup() takes the activity through creation to resume, so the fragment's refresh has
		// begun by the time the wait starts.
		LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		final LibraryModel model = get(LibraryModel.class);
		waitFor("the library's refresh", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The refresh counts as done only when the model has no state-changing operation
				// and both catalog folios are present.
				return model.getCurrentStateChangingOperation() == null && model.getFolios().size() == 2;
			}
		}, 60000);
		return activity;
	}

	/** A store receipt that names the product but not as bought (purchaseState 1 = cancelled). */
	private static Receipt unpaidReceipt(String productId) throws Exception {
		// The second constructor argument is the same short string that every receipt in this test
		// uses.
		return new Receipt("{\"productId\":\"" + productId + "\",\"purchaseToken\":\"t\",\"purchaseState\":1}", "s");
	}

	@Test
	public void buyingAPaidFolioUnpaidLeavesItLocked() throws Exception {
		LibraryActivity activity = shownLibrary();
		LibraryModel model = get(LibraryModel.class);
		Folio paid = model.getFolios().get("sample2");
		// The purchase needs the shown activity, which is why this test uses shownLibrary and not
		// refreshedLibrary.
		FolioPurchase purchase = get(OperationFactory.class).createFolioPurchase(paid, activity);
		// Operations made by the factory do not run until they are started, here on the app's
		// BackgroundExecutor. By contrast, the model's update, signIn, signOut and subscribe are
		// waited on with no start call.
		purchase.start(get(BackgroundExecutor.class));
		finish(purchase);
		assertEquals(OperationState.COMPLETED, purchase.getState());
		// Completion of the purchase alone leaves the entitlement type empty.
		assertTrue(Strings.isNullOrEmpty(paid.getEntitlementType()));

		RegisterReceipt registration = get(OperationFactory.class).createRegisterReceipt(paid, unpaidReceipt(paid.getProductId()));
		registration.start(get(BackgroundExecutor.class));
		finish(registration);
		assertEquals(OperationState.FAILED, registration.getState());
		assertEquals(ViewerExceptionCode.INVALID_PURCHASE, ((EntitlementException) registration.getThrowable()).getErrorCode());
		assertTrue(Strings.isNullOrEmpty(paid.getEntitlementType()));

		FolioDownload download = get(OperationFactory.class).createFolioDownload(paid);
		download.start(get(BackgroundExecutor.class));
		finish(download);
		assertEquals(OperationState.FAILED, download.getState());
		assertEquals(ViewerExceptionCode.ENTITLEMENT_VERIFICATION_FAILED,
				((FolioDownloadException) download.getThrowable()).getErrorCode());
		assertFalse(paid.isInstalled());

		// Only a receipt that names the product as bought unlocks it, and the server lists it after.
		RegisterReceipt bought = get(OperationFactory.class).createRegisterReceipt(paid,
				new Receipt("{\"productId\":\"" + paid.getProductId() + "\",\"purchaseToken\":\"t\"}", "s"));
		bought.start(get(BackgroundExecutor.class));
		finish(bought);
		assertEquals(OperationState.COMPLETED, bought.getState());
		assertEquals("receipt", paid.getEntitlementType());
		boolean listed = false;
		for (Entitlement entitlement : get(EntitlementService.class).getEntitlements()) {
			// The result is ORed over every entitlement, so any entry with the folio's product id
			// sets it.
			listed |= paid.getProductId().equals(entitlement.productId);
		}
		assertTrue(listed);
	}

	@Test
	public void subscribingUnpaidIsRefused() throws Exception {
		LibraryActivity activity = shownLibrary();
		LibraryModel model = get(LibraryModel.class);
		String sku = "mx.org.cydemex.gaceta.subscription";
		PurchasingService store = get(PurchasingServiceFactory.class).getPurchasingService();
		// The store's response is passed straight into subscribe, so this case exercises whatever
		// the purchasing service returns for this activity.
		Subscribe cancelled = model.subscribe(sku, store.purchase(activity, sku, Product.Type.SUBSCRIPTION));
		finish(cancelled);
		assertEquals(OperationState.COMPLETED, cancelled.getState());
		assertFalse(model.isCurrentlySubscribed());

		Subscribe refused = model.subscribe(sku,
				new PurchasingService.PurchaseResponse(PurchasingService.Response.OK, unpaidReceipt(sku)));
		finish(refused);
		assertEquals(OperationState.FAILED, refused.getState());
		assertEquals(2131296357, ((PurchasingException) refused.getThrowable()).getAlertMessageId());
		assertFalse(model.isCurrentlySubscribed());
		assertTrue(model.getSubscriptions().isEmpty());
	}
}
