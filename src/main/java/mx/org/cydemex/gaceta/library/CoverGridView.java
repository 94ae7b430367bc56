/*
 * Lists cover rows whose column count follows the view's width and the device orientation. The
 * constructor injects services, reads spacing and banner settings, adds the header views (an
 * optional entitlement banner, then a spacer), and subscribes to library model changes.
 * `onMeasure` converts the measured width by the dpi multiplier and picks 1–4 columns in portrait
 * or 2–6 in landscape. Sign-in changes show or hide the banner.
 */
package mx.org.cydemex.gaceta.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

import javax.inject.Inject;

import mx.org.cydemex.gaceta.MainApplication;
import mx.org.cydemex.gaceta.R;
import mx.org.cydemex.gaceta.configuration.SettingsService;
import mx.org.cydemex.gaceta.library.model.LibraryModel;
import mx.org.cydemex.gaceta.model.Orientation;
import mx.org.cydemex.gaceta.model.PropertyChange;
import mx.org.cydemex.gaceta.signal.Signal;
import mx.org.cydemex.gaceta.utils.AssetUtils;
import mx.org.cydemex.gaceta.utils.DeviceUtils;

public class CoverGridView extends ListView {

	private CoverAdapter _adapter;
	private int _verticalSpacing = 0;
	private int _horizontalSpacing = 0;
	/**
	 * Ratio of horizontal dpi to the 160 dpi baseline, used to turn pixels into
	 * density-independent widths.
	 */
	private float _dpiMultiplier;
	private Context _context;
	private AttributeSet _attrs;
	@Inject LibraryModel _libraryModel;
	@Inject DeviceUtils _deviceUtils;
	@Inject SettingsService _settingsService;
	@Inject AssetUtils _assetUtils;
	/**
	 * May be null when the setting is absent; null counts as no auto-hide.
	 */
	private Boolean _bannerAutoHide;
	private boolean _bannerAvailable = false;
	private EntitlementBannerView _entitlementBanner;

	private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {

		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> signal) {
			// Only "isSignedIn" changes can alter the banner; other properties are skipped.
			for (PropertyChange<LibraryModel> propertyChange : signal) {
				if (propertyChange.getPropertyName().equals("isSignedIn")) {
					boolean showEntitlementBanner = canShowEntitlementBanner();
					// Posts only when the wanted state differs from the shown one; the posted change
					// applies the state wanted when it runs, on the UI thread.
					if (showEntitlementBanner != isShowingEntitlementBanner()) {
						post(new Runnable() {
							public void run() {
								if (!canShowEntitlementBanner()) {
									_entitlementBanner.setVisibility(GONE);
								} else {
									_entitlementBanner.setVisibility(VISIBLE);
								}
							}
						});
					}
				}
			}
		}
	};

	public CoverGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		MainApplication application = (MainApplication) context.getApplicationContext();
		// Injection must come before `processAttributes`, which reads `_settingsService` and
		// `_assetUtils`.
		application.getApplicationGraph().inject(this);
		_context = context;
		_attrs = attrs;

		// Headers are added here, in the constructor, before any adapter is set.
		processAttributes();

		// For example, an xdpi of 320 gives a multiplier of 2.0.
		_dpiMultiplier = getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;

		_libraryModel.getChangedSignal().add(_changeHandler);
	}

	public CoverGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		MainApplication application = (MainApplication) context.getApplicationContext();
		application.getApplicationGraph().inject(this);
		_context = context;
		_attrs = attrs;

		processAttributes();

		_dpiMultiplier = getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;

		_libraryModel.getChangedSignal().add(_changeHandler);
	}

	private void processAttributes() {
		_bannerAutoHide = _settingsService.getBoolean("AutoHideEntitlementBanner");
		_bannerAvailable = _assetUtils.evaluateBannerAvailability();

		TypedArray attr = _context.obtainStyledAttributes(_attrs, R.styleable.CoverGridView);

		// Missing spacing attributes default to 0 pixels.
		_horizontalSpacing = attr.getDimensionPixelOffset(R.styleable.CoverGridView_android_horizontalSpacing, 0);
		_verticalSpacing = attr.getDimensionPixelOffset(R.styleable.CoverGridView_android_verticalSpacing, 0);
		// Must follow the spacing reads, because the spacer header takes `_verticalSpacing` as its
		// height.
		addHeaders();

		attr.recycle();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Only a CoverAdapter is accepted; any other adapter is dropped without reaching ListView,
		// and `_adapter` keeps its old value.
		if (adapter instanceof CoverAdapter) {
			((CoverAdapter) adapter).setSpacing(_horizontalSpacing, _verticalSpacing);
			super.setAdapter(adapter);
			_adapter = (CoverAdapter) adapter;
		}
		
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Subscribes again on each attach; the matching removal happens on detach.
		_libraryModel.getChangedSignal().add(_changeHandler);
	}

	// The app-wide model outlives the screen, so the handler leaves it while the grid is off screen.
	@Override
	protected void onDetachedFromWindow() {
		_libraryModel.getChangedSignal().remove(_changeHandler);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// For example, 1080 px at a multiplier of 2.0 gives 540, which means 3 columns in portrait
		// and 4 in landscape.
		float width = getMeasuredWidth() / _dpiMultiplier;

		if (_adapter != null) {
			// Portrait cut-offs are 300, 512 and 1024; landscape cut-offs are 400, 500, 700 and
			// 1024; each bound goes to the next band up.
			if (_deviceUtils.getCurrentOrientation() == Orientation.PORTRAIT) {
				if (width < 300) {
					_adapter.setNumColumns(1);
				} else if (width < 512) {
					_adapter.setNumColumns(2);
				} else if (width < 1024) {
					_adapter.setNumColumns(3);
				} else {
					_adapter.setNumColumns(4);
				}
			} else {
				if (width < 400) {
					_adapter.setNumColumns(2);
				} else if (width < 500) {
					_adapter.setNumColumns(3);
				} else if (width < 700) {
					_adapter.setNumColumns(4);
				} else if (width < 1024) {
					_adapter.setNumColumns(5);
				} else {
					_adapter.setNumColumns(6);
				}
			}
		}
	}

	private void addHeaders() {
		addEntitlementBanner();

		View heightSpacerView = new View(getContext());
		// The spacer's height equals the vertical spacing, so the first cover row is offset like
		// the gaps between rows.
		heightSpacerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, _verticalSpacing));
		addHeaderView(heightSpacerView);
	}

	private void addEntitlementBanner() {
		if (entitlementBannerConfigured()) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View bannerContainer = inflater.inflate(R.layout.header_entitlement_banner, null);
			_entitlementBanner = (EntitlementBannerView) bannerContainer.findViewById(R.id.entitlement_banner);
			// Starts hidden and is shown only if the current sign-in state and settings allow it.
			_entitlementBanner.setVisibility(GONE);
			addHeaderView(bannerContainer);
			if (canShowEntitlementBanner()) {
				_entitlementBanner.setVisibility(VISIBLE);
			}
		}
	}

	private boolean canShowEntitlementBanner() {
		// The banner shows when it is configured, unless the user is signed in and auto-hide is
		// true; a null auto-hide keeps it shown.
		return entitlementBannerConfigured() && !(_libraryModel.isSignedIn() && _bannerAutoHide != null && _bannerAutoHide);
	}

	private boolean entitlementBannerConfigured() {
		return _bannerAvailable && !_settingsService.isAdobeContentViewer();
	}

	private boolean isShowingEntitlementBanner() {
		// The check short-circuits when the banner is not configured, so `_entitlementBanner`,
		// which is only assigned in that case, is never read while null.
		return entitlementBannerConfigured() && _entitlementBanner.getVisibility() != GONE;
	}
}
