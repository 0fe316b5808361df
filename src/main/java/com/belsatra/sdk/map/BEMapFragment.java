/*
 * Hosts an indoor map drawn by a WebView inside this FrameLayout, with native widgets layered on
 * top, and drives route preview and beacon-based navigation over it. getMapAsync stores the
 * activity and callback and reports readiness at once. setSite subscribes to map events, fetches
 * and sorts the floor list, builds the shared BEGraph and waits for protocol-buffer events; once
 * the floor graphs report loaded, init configures the WebView, registers the JavaScript bridge and
 * loads the bundled page. A later render-completed event marks the map loaded and builds the floor
 * widget, after which beacon events move the current position. The fields route, mCurrentRoute,
 * currentStep, mCurrentPosition and the navigation and preview flags are shared by every handler;
 * getRoute must run before preview or navigate, and most methods need beWidget and mJSInterface,
 * which exist only after loading.
 */
package com.belsatra.sdk.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatra.sdk.beacon.BEBeaconManger;
import com.belsatra.sdk.beacon.BEBeaconTracker;
import com.belsatra.sdk.config.BEConfig;
import com.belsatra.sdk.event.Event;
import com.belsatra.sdk.event.Path;
import com.belsatra.sdk.event.Status;
import com.belsatra.sdk.event.Type;
import com.belsatra.sdk.exception.BeaconNotFoundException;
import com.belsatra.sdk.exception.InvalidRouteRequestException;
import com.belsatra.sdk.exception.SiteNotSetException;
import com.belsatra.sdk.extensions.LogBackExtensions;
import com.belsatra.sdk.model.BEBeacon;
import com.belsatra.sdk.model.BECurrentPosition;
import com.belsatra.sdk.model.BEFloor;
import com.belsatra.sdk.model.BEGraph;
import com.belsatra.sdk.model.BEPoint;
import com.belsatra.sdk.model.BESite;
import com.belsatra.sdk.model.BEStep;
import com.belsatra.sdk.network.BEApi;

import graph.GraphOuterClass;

import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * The type Be map fragment.
 */
public class BEMapFragment extends FrameLayout implements BEView,
        OnWidgetClick {

    /**
     * Tag passed with every log message written by this view.
     */
    private static final String TAG = "BEMapFragment";
    private Activity mActivity;
    private BEWidget beWidget;
    private TopDirectionWidget beDirectionWidget;
    private OnMapReadyCallback mapReadyCallback;
    private BESite beSite;
    private WebView beWebView;
    private BeCoWebAppInterface mJSInterface;
    /**
     * Set to true on the UI thread when the page reports MAP_RENDER_COMPLETED; beacon events that
     * arrive before then are dropped.
     */
    private boolean didMapLoaded;
    private OnPointClickListener onPointClickListener;
    private OnNavigationListener onNavigationListener;
    private OnReRouteClickListener onReRouteClickListener;
    private OnCurrentLocationChangeListener onCurrentLocationChangeListener;
    /**
     * Result of the last getRoute call; null before any request and after reset.
     */
    private BERoute route;
    /**
     * Created in init only when the graph lists beacon UUIDs. Whether it is non-null is what
     * getRoute, navigate, reset and isInNavigationAvailable use to decide if beacon navigation is
     * possible.
     */
    BEBeaconManger beaconManger;
    /**
     * Set by navigate and cleared by exitNavigation; while true, every new beacon position goes to
     * onBeaconFoundInNavigation instead of the normal marker update.
     */
    private boolean inNavigation;
    /**
     * Set by preview and cleared at the end of exitNavigation. Not the same as the inPreview()
     * method, which treats any available route outside navigation as a preview.
     */
    private boolean inPreview;

    /**
     * Floor segment of the route being previewed or navigated, taken from the route's source floor
     * or from a floor the user picks.
     */
    private BEFloorRoute mCurrentRoute;
    /**
     * Last position built from a detected beacon; null until the first detection and again after
     * navigation ends outside preview.
     */
    private BECurrentPosition mCurrentPosition;
    private VoiceAssistant voiceAssistant;
    /**
     * Guard set while a next or previous click is handled, so a second click during that handling
     * is ignored.
     */
    private boolean isButtonClicked;
    /**
     * Step of mCurrentRoute shown in preview; initPreview resets it to the floor's first step.
     */
    private BEStep currentStep;
    /**
     * Every event-bus subscription is added here so onDestroy can drop them together.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Instantiates a new Be map fragment view.
     *
     * @param context the context
     */
    public BEMapFragment(@NonNull Context context) {
        // The one- and two-argument constructors chain into the three-argument one with null
        // attributes and style 0, so all of them run init(context).
        this(context, null);
    }

    /**
     * Instantiates a new Be map fragment view.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public BEMapFragment(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Instantiates a new Be map fragment view.
     *
     * @param context      the context
     * @param attrs        the attrs
     * @param defStyleAttr the def style attr
     */
    public BEMapFragment(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This is the one-argument init, which only builds the views; the no-argument init that
        // configures the WebView runs later, once the graph has loaded.
        init(context);
    }

    /**
     * The WebView is added first, so the widgets added later (floor widget, direction widget) draw
     * above it, and it fills the whole view.
     */
    private void init(Context context) {
        beWebView = new WebView(context);
        voiceAssistant = new VoiceAssistant(context);
        beWebView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Black shows until the page paints its first frame.
        beWebView.setBackgroundColor(Color.BLACK);
        this.addView(beWebView);

    }

    /**
     * Handles a new beacon-derived position. It stores the position before branching, so
     * navigation code and later floor switches see it. During navigation the navigation handler
     * takes over completely; during a preview the position is kept but not drawn. Otherwise it
     * switches floor if needed, draws and centres the marker and notifies the listener. beWidget
     * and mJSInterface must exist, which holds because the beacon observer only calls this after
     * didMapLoaded.
     */
    private void updateCurrentPosition(BECurrentPosition position) {
        mCurrentPosition = position;
        if (inNavigation) {
            LogBackExtensions.logMessage(TAG, "inNavigation call onBeaconFoundInNavigation and return");
            onBeaconFoundInNavigation(position);
            return;
        }
        if (inPreview()) {
            LogBackExtensions.logMessage(TAG, "Not updating the current position since the route is in preview");
            return;
        }

        // changeFloor repeats this comparison, so the check here only skips the call.
        if (mCurrentPosition.getFloorId() != beWidget.getCurrentFloorId()) {
            changeFloor(mCurrentPosition.getFloorId());
        }
        mJSInterface.setCurrentPosition(mCurrentPosition);
        mJSInterface.moveToCurrentPosition(mCurrentPosition);
        LogBackExtensions.logMessage(TAG, "setting current position");
        // The listener only hears about positions drawn outside navigation and preview.
        if (onCurrentLocationChangeListener != null) {
            BEPoint mapPoint = BEPoint.currentLocationPoint(mCurrentPosition);
            onCurrentLocationChangeListener.onCurrentLocation(mapPoint);
        }

    }


    /**
     * Handles a beacon hit during navigation by the beacon's role in the route, tested in this
     * order: intermediate node, destination, floor end, floor start, source; the first match wins.
     * A beacon not on the current route is reported to the re-route listener as the current
     * location, and rerouting is left to that listener.
     */
    private void onBeaconFoundInNavigation(BECurrentPosition position) {
        LogBackExtensions.logMessage(TAG, "onBeaconFoundInNavigation");
        if (route.isBeaconPresentInCurrentRoute(position)) {
            BEBeaconTracker beBeaconTracker = route.getCurrentRouteBeacon(position);
            // A beacon on the route without a tracker is ignored.
            if (beBeaconTracker == null) return;
            LogBackExtensions.logMessage(TAG, "onBeaconFoundInNavigation");
            if (beBeaconTracker.isIntermediateNode()) {
                LogBackExtensions.logMessage(TAG, "onBeaconFoundInNavigation isIntermediateNode");
                changeFloor(beBeaconTracker.getNode().getFloorId());
                // At an intermediate node the map moves to that node's floor and draws progress
                // from the tracker's deviation step.
                drawRouteOnMap(beBeaconTracker.getDeviation());
                BEBeaconTracker beBeaconTrackerNext = route.getNextRouteBeacon(position);
                // With no next beacon the widget gets only the deviation state; otherwise it
                // announces the upcoming beacon and the map rotates to the deviation angle.
                if (beBeaconTrackerNext == null) {
                    beDirectionWidget.setUpRouteAssistForIntermediateNode(voiceAssistant, beBeaconTracker.getDeviation().getState());
                } else {
                    beDirectionWidget.setUpRouteAssistForIntermediateNode(beBeaconTrackerNext, voiceAssistant, route.getDestinationName());
                    mJSInterface.rotate(beBeaconTracker.getDeviation().getRotationAngle(), beBeaconTracker.getDeviation().rotationGeoJson());
                }
                mJSInterface.setCurrentPosition(beBeaconTracker.getDeviation().getCurrentPosition());
            } else if (beBeaconTracker.isDestination()) {
                LogBackExtensions.logMessage(TAG, "onBeaconFoundInNavigation isDestination");
                beDirectionWidget.setUpAssistForDestinationReached(route.getDestinationName(), voiceAssistant);
                // At the destination the marker goes to the tracker's end point, but the camera
                // centres on mCurrentPosition, the beacon position itself.
                mJSInterface.setCurrentPosition(new BECurrentPosition(beBeaconTracker.getEndPoint()));
                drawRouteOnMap(beBeaconTracker, true);
                mJSInterface.moveToCurrentPosition(mCurrentPosition);
            } else if (beBeaconTracker.isFloorEnd()) {
                LogBackExtensions.logMessage(TAG, "onBeaconFoundInNavigation isFloorEnd");
                beDirectionWidget.setUpAssistForFloorSwitch(voiceAssistant, beBeaconTracker.getName());
                // keepSrcPath true sends an empty first argument and the route JSON as the second,
                // the same layout used for the destination case.
                drawRouteOnMap(beBeaconTracker, true);
                mJSInterface.setCurrentPosition(new BECurrentPosition(beBeaconTracker.getEndPoint()));
                mJSInterface.moveToCurrentPosition(mCurrentPosition);
            } else if (beBeaconTracker.isFloorStart()) {
                LogBackExtensions.logMessage(TAG, "onBeaconFoundInNavigation isFloorStart");
                // Entering a new floor clears the previous floor's drawing before the new floor's
                // route is drawn with keepSrcPath false.
                clearRoute();
                drawRouteOnMap(beBeaconTracker, false);
                BEBeaconTracker beBeaconTrackerNext = route.getNextRouteBeacon(position);
                mJSInterface.rotate(beBeaconTracker.getInitialRotationAngle(), beBeaconTracker.getDeviation().rotationGeoJson());
                beDirectionWidget.setUpRouteAssistForStartNode(beBeaconTrackerNext, beBeaconTracker.getName(), voiceAssistant);
                mJSInterface.setCurrentPosition(new BECurrentPosition(beBeaconTracker.getStartPoint()));
            } else if (beBeaconTracker.isSource()) {
                LogBackExtensions.logMessage(TAG, "onBeaconFoundInNavigation isSource");
                // Source labels use the first route beacon's deviation when it has one.
                if (route.getFirstRouteBeacon().getDeviation() != null) {
                    beDirectionWidget.setInitialDirectionLabelsForBeacon(route.getSourceName(), route.getFirstRouteBeacon().getDeviation(), voiceAssistant);
                } else {
                    beDirectionWidget.setInitialDirectionLabels(route.getSourceName(), voiceAssistant);
                }
                // Draws the route JSON directly, without the floor switch or hidden floor view
                // that drawRouteOnMap applies.
                mJSInterface.sendJSMessage("drawRoute", beBeaconTracker.getRouteJson());
                mJSInterface.rotate(beBeaconTracker.getInitialRotationAngle(), beBeaconTracker.getDeviation().rotationGeoJson());
                // mCurrentRoute is the source floor that navigate set, so the marker returns to
                // the route start.
                mJSInterface.setCurrentPosition(new BECurrentPosition(mCurrentRoute.getStartPoint()));
            }
        } else if (onReRouteClickListener != null) {
            // If the beacon is off-route and no re-route listener is set, nothing happens.
            onReRouteClickListener.onReRouteClick(BEPoint.currentLocationPoint(mCurrentPosition));
        }
    }

    /**
     * Sets on navigation listener.
     *
     * @param onNavigationListener the on navigation listener
     */
    public void setOnNavigationListener(OnNavigationListener onNavigationListener) {
        this.onNavigationListener = onNavigationListener;
    }

    /**
     * Set on current  location change listener.
     *
     * @param onCurrentLocationChangeListener the on Current Location Change Listener
     */
    public void setOnCurrentLocationChangeListener(OnCurrentLocationChangeListener onCurrentLocationChangeListener) {
        this.onCurrentLocationChangeListener = onCurrentLocationChangeListener;
    }


    /**
     * Sets on point click listener.
     *
     * @param onPointClickListener the on point click listener
     */
    public void setOnPointClickListener(OnPointClickListener onPointClickListener) {
        this.onPointClickListener = onPointClickListener;
    }

    /**
     * Sets on re route click listener.
     *
     * @param onReRouteClickListener the on re route click listener
     */
    public void setOnReRouteClickListener(OnReRouteClickListener onReRouteClickListener) {
        this.onReRouteClickListener = onReRouteClickListener;
    }

    /**
     * Turns a point id sent by the page into a BEPoint from the graph; the click is dropped while
     * the graph or the listener is null.
     */
    private void pointCallback(String id) {
        if (BEConfig.getInstance().getGraph() != null) {
            if (onPointClickListener != null) {
                onPointClickListener.onPointClick(BEConfig.getInstance().getGraph().getPoint(id));
            }
        }

    }

    @Override
    public void selectPoint(BEPoint point) {
        // Switches to the floor that holds the point before placing the marker, so the marker
        // lands on the visible floor; it does nothing before a graph exists.
        if (BEConfig.getInstance().getGraph() != null) {
            int floor = BEConfig.getInstance().getGraph().getFloorId(point);
            changeFloor(floor);
            mJSInterface.setMarker(point);

        }
    }

    /**
     * Initializes the map view and reports readiness through the callback.
     *
     * @param activity the Activity must not be null.
     * @param callback the callback on Either SUCCESS , FAILURE
     */
    @Override
    public void getMapAsync(Activity activity, OnMapReadyCallback callback) {
        // The activity is needed later for runOnUiThread and for the beacon manager; if it is
        // null, map events are never handed to the UI thread and the map is never marked loaded.
        mActivity = activity;
        this.mapReadyCallback = callback;
        initMapView();
    }

    /**
     * Runs on the UI thread each time MAP_RENDER_COMPLETED arrives. The bottom floor widget is
     * built from the graph's floors and added now; the top direction widget is only created here
     * and is attached later by navigate or preview.
     */
    private void initWidget() {
        beWidget = new BEWidget(getContext(), this, BEConfig.getInstance().getGraph().getBeSite().getFloors());
        beWidget.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        this.addView(beWidget);

        beDirectionWidget = new TopDirectionWidget(getContext());
        beDirectionWidget.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }


    private void initMapView() {
        // onMapReady fires before anything is drawn; loading only starts when setSite is called,
        // and onMapLoaded follows once the page has rendered.
        mapReadyCallback.onMapReady();
    }

    /**
     * Set BEsite on Map View.
     *
     * @param site the Site must not be null.
     */
    @Override
    public void setSite(BESite site) {
        this.beSite = site;
        // The map subscription is made before the floor request so render-completed and
        // point-selected events from the page are not missed.
        subscriptions.add(BEConfig.getInstance().getEventBus().getObservable(Path.MAP).subscribe(mapInfoEventObserver, throwable ->
        {
            LogBackExtensions.logMessage(TAG, "BeCO ERROR subscribing to Map events: " + throwable.toString());
        }));

        BEConfig.getInstance().setCurrentSite(site);
        // The floor list is fetched asynchronously; on Android, Retrofit delivers this callback on
        // the main thread by default.
        BEApi.getClient().getMapData(BEConfig.getInstance().getMapDataURL(site.getIdentifier())).enqueue(new Callback<List<BEFloor>>() {
            public void onResponse(Call<List<BEFloor>> call, Response<List<BEFloor>> response) {
                if (response.isSuccessful()) {
                    List<BEFloor> levels = response.body();
                    // Sorts by numeric floor name in ascending order, e.g. names 2, 0, 1 become 0,
                    // 1, 2, so index 0 is the lowest floor, which onPageFinished uses for the
                    // first markers.
                    Collections.sort(levels, (o1, o2) -> o1.getName() - o2.getName());
                    beSite.setFloors(levels);
                    // The graph must exist before the protocol-buffer observer runs, because that
                    // observer writes into it.
                    getPBData();
                    subscriptions.add(BEConfig.getInstance().getEventBus().getObservable(Path.PB).subscribe(pbEventObserver));
                } else {
                    // Non-success codes map as 401 to NOT_AUTHENTICATED, 404 to UNAUTHORIZED and
                    // anything else to NETWORK_ERROR.
                    if (response.code() == 401) {
                        mapReadyCallback.onMapError(BEErrorCode.NOT_AUTHENTICATED);
                    } else if (response.code() == 404) {
                        mapReadyCallback.onMapError(BEErrorCode.UNAUTHORIZED);
                    } else {
                        mapReadyCallback.onMapError(BEErrorCode.NETWORK_ERROR);
                    }

                }
            }

            public void onFailure(Call<List<BEFloor>> call, Throwable t) {
                // Transport failures, such as no connection, are also reported as NETWORK_ERROR.
                mapReadyCallback.onMapError(BEErrorCode.NETWORK_ERROR);
                LogBackExtensions.logMessage(TAG, "error loading getMapData");
            }
        });
    }

    /**
     * Check if map is loaded .
     *
     * @return map loaded boolean
     */
    public boolean isMapLoaded() {
        return didMapLoaded;
    }

    private void getPBData() {
        // Replaces the global graph with a new one wrapping the site; any earlier graph is no
        // longer reachable through BEConfig.
        BEGraph graph = new BEGraph();
        graph.setSite(beSite);
        BEConfig.getInstance().setGraph(graph);
        for (BEFloor level : BEConfig.getInstance().getGraph().getBeSite().getFloors()) {
            // The return value is discarded, so the call is made only for its effect on each
            // floor.
            level.getFloorGraph();
        }
    }

    /**
     * Reacts only to successful BEACON_DETECTED events after the map has loaded. A position equal
     * to the stored one is skipped, so repeated scans of the same beacon do not redraw the map.
     */
    final Action1<Event> beaconEventObserver = new Action1<Event>() {
        @Override
        public void call(Event event) {

            if (event.status == Status.SUCCESS && event.type == Type.BEACON_DETECTED) {
                if (didMapLoaded) {
                    BEBeacon beBeacon = (BEBeacon) event.object;
                    if (beBeacon != null) {
                        BECurrentPosition currentPosition = new BECurrentPosition(beBeacon);
                        if (mCurrentPosition == null) {
                            updateCurrentPosition(currentPosition);
                            LogBackExtensions.logMessage(TAG, "mCurrentPosition null");
                        } else if (!mCurrentPosition.equals(currentPosition)) {
                            LogBackExtensions.logMessage(TAG, "new mCurrentPosition");
                            updateCurrentPosition(currentPosition);
                        }
                    }

                }
            }
        }
    };

    /**
     * Event-bus callbacks can arrive off the UI thread, so both handled events are moved onto it
     * through the activity and are dropped if no activity was given.
     */
    final Action1<Event> mapInfoEventObserver = new Action1<Event>() {

        @Override
        public void call(Event event) {
            if (event.status == Status.SUCCESS && event.type == Type.POINT_SELECTED_ON_MAP) {
                String id = (String) event.object;
                if (mActivity != null) {
                    mActivity.runOnUiThread(() -> pointCallback(id));
                }
            } else if (event.status == Status.SUCCESS && event.type == Type.MAP_RENDER_COMPLETED) {
                if (mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The flag is set in the same runnable that creates beWidget, so
                            // beacon handling, which needs beWidget, starts only once the widget
                            // exists.
                            didMapLoaded = true;
                            initWidget();
                            mapReadyCallback.onMapLoaded();
                        }
                    });
                }


            }
        }
    };

    /**
     * Each successful PROTOCOL_BUFFER_READ feeds a decoded graph into the shared BEGraph. After
     * every event, including failures, it checks whether the site reports its floor graphs loaded;
     * if so it finalises the graph and starts the WebView set-up.
     */
    final Action1<Event> pbEventObserver = new Action1<Event>() {

        @Override
        public void call(Event event) {
            if (event.status == Status.SUCCESS && event.type == Type.PROTOCOL_BUFFER_READ) {
                GraphOuterClass.Graph graph = (GraphOuterClass.Graph) event.object;
                BEConfig.getInstance().getGraph().init(graph);

            }
            if (BEConfig.getInstance().getGraph().getBeSite().didFloorGraphLoaded()) {
                BEConfig.getInstance().getGraph().initGraph();
                init();
            }
        }
    };


    /**
     * Sets up beacon tracking only when the graph lists beacon UUIDs, then configures the WebView.
     * The bridge is registered before loadUrl so the page's scripts can reach it from the start.
     */
    private void init() {
        if (!BEConfig.getInstance().getGraph().getBeaconUuid().isEmpty()) {
            beaconManger = new BEBeaconManger(mActivity);
            subscriptions.add(BEConfig.getInstance().getEventBus().getObservable(Path.BEACON).subscribe(beaconEventObserver, throwable ->
            {
                LogBackExtensions.logMessage(TAG, "BeCO ERROR subscribing to beacon events: " + throwable.toString());
            }));
        }
        beWebView.getSettings().setJavaScriptEnabled(true);
        beWebView.getSettings().setAllowContentAccess(true);
        beWebView.getSettings().setAllowFileAccess(true);
        beWebView.getSettings().setDomStorageEnabled(true);
        beWebView.getSettings().setSupportZoom(true);
        beWebView.getSettings().setAllowFileAccessFromFileURLs(true);
        beWebView.getSettings().setDatabaseEnabled(true);
        beWebView.getSettings().setAppCacheEnabled(true);
        // Cached resources are used whenever present, even if stale, and the network is used only
        // when nothing is cached.
        beWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        beWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LogBackExtensions.logMessage(TAG, "wayPointMap loaded");
                // Once the page has loaded it receives the site JSON and properties, then the
                // markers and labels of the first floor in sorted order; this relies on the site
                // having at least one floor.
                mJSInterface.sendJSMessage("init", BEConfig.getInstance().getGraph().getBeSite().toJsonString(), BEConfig.getInstance().getGraph().getBeSite().getProperties());
                mJSInterface.setMarkers(BEConfig.getInstance().getGraph().getBeSite().getFloors().get(0).getFloorId());
                mJSInterface.setLabels(BEConfig.getInstance().getGraph().getBeSite().getFloors().get(0).getFloorId());
            }
        });
        // The bridge exists only from here on, so any map call made before init has run finds
        // mJSInterface null.
        mJSInterface = new BeCoWebAppInterface(this.getContext());
        mJSInterface.setEnclosingWebView(beWebView);
        // The page reaches this bridge through the global name "BENativeInterface".
        beWebView.addJavascriptInterface(mJSInterface, "BENativeInterface");
        // Hardware layering from KitKat on, software rendering on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);



        // Loads the page bundled in the app's assets; when it finishes, the client above sends the
        // site data.
        beWebView.loadUrl("file:///android_asset/index.html");
    }

    /**
     * Get Points on map .
     *
     * @return points
     * @throws SiteNotSetException Throws Exception if Site is not Set
     */
    @Override
    public List<BEPoint> getPoints() throws SiteNotSetException {
        // Only checks that a site was set; the graph may still be loading at this point.
        if (beSite == null) {
            throw new SiteNotSetException();
        } else {
            return BEConfig.getInstance().getGraph().getPoints();
        }
    }

    /**
     * Called by the floor widget: the page switches floor, then the position marker is shown or
     * removed depending on whether the user is on that floor.
     */
    @Override
    public void onFloorSelected(BEFloor currentFloor) {
        LogBackExtensions.logMessage(TAG, currentFloor.getIdentifier());
        mJSInterface.changeFloor(currentFloor.getFloorId());
        updateCurrentPosition(currentFloor.getFloorId());
    }

    /**
     * Does nothing for the floor already shown. Otherwise it updates the marker first, then the
     * page floor, then the widget's list selection.
     */
    private void changeFloor(int floorId) {
        if (floorId != beWidget.getCurrentFloorId()) {
            updateCurrentPosition(floorId);
            mJSInterface.changeFloor(floorId);
            beWidget.changeFloorOnListView(BEConfig.getInstance().getGraph().getBeSite().getFloor(floorId));
        }
    }

    /**
     * Floor overload of updateCurrentPosition: with a position on floor 2 and floor 3 selected,
     * the marker is removed; selecting floor 2 again redraws it. Without a position it does
     * nothing.
     */
    private void updateCurrentPosition(int floorId) {
        if (mCurrentPosition != null && mCurrentPosition.getFloorId() != floorId) {
            mJSInterface.removeCurrentPosition();
        } else if (mCurrentPosition != null && mCurrentPosition.getFloorId() == floorId) {
            mJSInterface.setCurrentPosition(mCurrentPosition);
        }
    }

    @Override
    public void clearPoint() {
        mJSInterface.clearSelectedPoint();
    }


    @Override
    public List<BERouteFloor> getRoute(BEPoint source, BEPoint destination, List<BEPoint> wayPoints) throws InvalidRouteRequestException {
        boolean routeWithBeacon = false;
        BERouteRequest request = new BERouteRequest(source, destination, wayPoints, false);
        if (beaconManger != null) {
            routeWithBeacon = true;
        }
        route = new BERoute(request, routeWithBeacon, beSite.getFloors());
        route.getRoute();

        if (route.isRoutingFailed()) {
            throw new InvalidRouteRequestException();
        }
        return route.getBeRouteFloors();
    }


    @Override
    public void showRouteOnFloor(int floor) {
        // Previews the route section on the given floor id.
        drawRoutePreviewOnMap(floor);
    }


    /**
     * Acts only when a route is available; it also shows the floor list again, which the drawing
     * methods hide.
     */
    private void clearRoute() {
        if (route != null && route.routeAvailable()) {
            beWidget.showFloorView();
            mJSInterface.sendJSMessage("clearRoute");
        }
    }

    @Override
    public void reset() {
        clearRoute();
        route = null;
        if (beaconManger != null) {
            if (mCurrentPosition != null) {
                updateCurrentPosition(mCurrentPosition);
            }
        }
        mJSInterface.resetAngle();
        mJSInterface.clearSelectedPoint();
    }

    /**
     * Derived preview state: a route is available and navigation is off. After getRoute and before
     * navigate this is already true even if preview() was never called, so beacon updates stop
     * moving the marker.
     */
    private boolean inPreview() {
        return route != null && route.routeAvailable() && !inNavigation;
    }

    /**
     * Throws when the site or route has no beacons; when there is no route or a preview is active it
     * returns without changing anything.
     */
    @Override
    public void navigate() throws BeaconNotFoundException {
        if (beaconManger == null) {
            throw new BeaconNotFoundException();
        }
        if (route != null && route.routeAvailable() && !inPreview) {
            if (!route.isBeaconAvailableOnRoute()) {
                throw new BeaconNotFoundException();
            }
            inNavigation = true;
            // The direction widget is attached at most once; preview shares the same instance.
            if (beDirectionWidget.getParent() == null) this.addView(beDirectionWidget);
            beWidget.hideDirectionArrows();
            if (route.getFirstRouteBeacon() != null && route.getFirstRouteBeacon().getDeviation() != null) {
                beDirectionWidget.setInitialDirectionLabelsForBeacon(route.getSourceName(), route.getFirstRouteBeacon().getDeviation(), voiceAssistant);
            } else {
                beDirectionWidget.setInitialDirectionLabels(route.getSourceName(), voiceAssistant);
            }

            // When the source floor is already shown, the route is not redrawn here.
            if (beWidget.getCurrentFloorId() != route.getSourceFloor().getFloorId()) {
                drawRouteOnMap(route.getSourceFloor(), false);
            } else {
                LogBackExtensions.logMessage(TAG, "Floor change not required");
            }

            // Rotates to the source floor's initial angle, using the geometry of its first step.
            mJSInterface.rotate(route.getSourceFloor().getInitialRotationAngle(), route.getSourceFloor().getFirst().rotationGeoJson());
            beWidget.showNavigationBottomBar(route.getDestinationName(), "", null);
            mCurrentRoute = route.getSourceFloor();
            // The marker starts at the route start and moves only when a beacon is detected.
            mJSInterface.setCurrentPosition(new BECurrentPosition(mCurrentRoute.getStartPoint()));
        }
    }


    /**
     * Exit navigation.
     */
    @Override
    public void exitNavigation() {
        beWidget.hideDirectionArrows();
        beWidget.showCurrentLocation();
        this.removeView(beDirectionWidget);
        inNavigation = false;
        beWidget.enableNext();
        if (!inPreview) {
            mCurrentRoute = null;
            mCurrentPosition = null;
            reset();
        }
        beWidget.hideNavigationBottomBar();
        if (onNavigationListener != null) {
            if (!inPreview) {
                onNavigationListener.onNavigationEnd();

            } else {
                onNavigationListener.onPreviewEnd();
            }
        }
        inPreview = false;

    }

    /**
     * Enable voice assistance.
     */
    @Override
    public void enableVoiceAssistance() {
        // Turns spoken guidance on; the widget methods receive this assistant during navigation
        // and preview.
        voiceAssistant.setStatus(true);
    }

    /**
     * Check Navigation is available .
     *
     * @return navigation available
     */
    public boolean isInNavigationAvailable() {
        // True once init found beacon UUIDs in the graph and created the beacon manager.
        return beaconManger != null;
    }

    /**
     * Disable voice assistance.
     */
    @Override
    public void disableVoiceAssistance() {
        // Turns spoken guidance off without changing the on-screen labels.
        voiceAssistant.setStatus(false);
    }

    /**
     * Draws the preview JSON for one floor after clearing any drawn route and switching to that
     * floor.
     */
    private void drawRoutePreviewOnMap(int floorId) {
        beWidget.hideFloorView();
        clearRoute();
        changeFloor(floorId);
        mJSInterface.drawRoutePreview(route.getRoutePreviewJson(floorId));
    }

    /**
     * Switches to the tracker's floor even when nothing can be drawn. keepSrcPath true sends an
     * empty first argument and the route JSON second; false sends the route JSON first.
     */
    private void drawRouteOnMap(BEBeaconTracker beBeaconTracker, boolean keepSrcPath) {
        beWidget.hideFloorView();
        changeFloor(beBeaconTracker.getNode().getFloorId());
        if (beBeaconTracker.canDrawRoute()) {
            if (keepSrcPath) {
                mJSInterface.sendJSMessage("drawRoute", "", beBeaconTracker.getRouteJson());
            } else {
                mJSInterface.sendJSMessage("drawRoute", beBeaconTracker.getRouteJson());
            }
        }
    }

    /**
     * Draws one preview step as three GeoJSON arguments (path still to cover, covered path, arrow)
     * without switching floor, since the step belongs to the floor already shown.
     */
    private void drawRouteOnMap(BEStep beStep) {
        beWidget.hideFloorView();
        mJSInterface.sendJSMessage("drawRoute",
                beStep.pathTobeCoveredGeoJson(),
                beStep.coveredPathGeoJson(),
                beStep.arrowGeoJson()
        );
    }

    /**
     * Floor-route overload: keepSrcPath false sends the route JSON, an empty covered path and the
     * arrow; true sends only the route JSON as the second argument.
     */
    private void drawRouteOnMap(BEFloorRoute beFloorRoute, boolean keepSrcPath) {
        beWidget.hideFloorView();
        changeFloor(beFloorRoute.getFloorId());
        if (route.canDrawRoute(beFloorRoute)) {
            if (keepSrcPath) {
                mJSInterface.sendJSMessage("drawRoute", "", beFloorRoute.getRouteJson());
            } else {
                mJSInterface.sendJSMessage("drawRoute", beFloorRoute.getRouteJson(), "", beFloorRoute.arrowGeoJson());
            }
        }
    }

    @Override
    public void onCurrentLocationClick() {
        if (mCurrentPosition != null) {
            if (mCurrentPosition.getFloorId() != beWidget.getCurrentFloorId()) {
                changeFloor(mCurrentPosition.getFloorId());
            }
            mJSInterface.setCurrentPosition(mCurrentPosition);
            mJSInterface.moveToCurrentPosition(mCurrentPosition);
        }
        LogBackExtensions.logMessage(TAG, "onCurrentLocationClick");
    }

    @Override
    public void onNavigationExit() {
        exitNavigation();
    }

    @Override
    public void onNextButtonClick() {
        // Unlike the previous-button handler, this also needs a current step.
        if (inPreview && !isButtonClicked && currentStep != null) {
            isButtonClicked = true;
            BEStep next = mCurrentRoute.getNext(currentStep);
            if (next != null) {
                currentStep = next;
                beWidget.enablePrevious();
                LogBackExtensions.logMessage(TAG, "deviation" + next.toString());
                if (next.isLast()) {
                    beWidget.disableNext();
                    BEFloorRoute beFloorRoute = route.getNextFloor(mCurrentRoute);
                    if (beFloorRoute == null) {
                        beDirectionWidget.setUpAssistForDestinationReached(route.getDestinationName(), voiceAssistant);
                    } else {
                        beDirectionWidget.setUpAssistForFloorSwitch(voiceAssistant, mCurrentRoute.getEndNode().getPoint().getCategory().getName());
                    }
                    drawRouteOnMap(mCurrentRoute, true);
                    BECurrentPosition currentPosition = new BECurrentPosition(mCurrentRoute.getEndPoint());
                    mJSInterface.setCurrentPosition(currentPosition);
                    mJSInterface.moveToCurrentPosition(currentPosition);
                } else {
                    beDirectionWidget.setUpRouteAssistLabels(next, voiceAssistant);
                    drawRouteOnMap(next);
                    mJSInterface.rotate(next.getRotationAngle(), next.rotationGeoJson());
                    mJSInterface.setCurrentPosition(next.getCurrentPosition());
                }
            }
            // Cleared even when there is no next step, so later clicks are accepted.
            isButtonClicked = false;
        }
    }

    @Override
    public void onPreviousButtonClick() {
        if (inPreview && !isButtonClicked) {
            isButtonClicked = true;
            BEStep previous = mCurrentRoute.getPrevious(currentStep);
            if (previous != null) {
                currentStep = previous;
                beWidget.enableNext();
                if (previous.isFirst()) {
                    beWidget.disablePrevious();
                    drawRouteOnMap(mCurrentRoute, false);
                    mJSInterface.setCurrentPosition(new BECurrentPosition(currentStep.getCurrentPoint()));
                    if (mCurrentRoute.isSource()) {
                        beDirectionWidget.setInitialDirectionLabels(route.getSourceName(), null);
                    } else {
                        beDirectionWidget.setUpAssistAfterFloorSwitch(null, mCurrentRoute.getStartNode().getPoint().getCategory().getName());
                    }
                    mJSInterface.rotate(mCurrentRoute.getInitialRotationAngle(), currentStep.rotationGeoJson());
                } else {
                    beDirectionWidget.setUpRouteAssistLabels(previous, null);
                    drawRouteOnMap(previous);
                    mJSInterface.setCurrentPosition(previous.getCurrentPosition());
                    mJSInterface.rotate(previous.getRotationAngle(), previous.reverseRotationGeoJson());
                }

            }
            isButtonClicked = false;
        }
    }

    @Override
    public void onFloorRouteClick(BEFloorRoute beFloorRoute) {
        LogBackExtensions.logMessage(TAG, "onFloorRouteClick method ");
        mCurrentRoute = beFloorRoute;
        initPreview();

    }


    /**
     * Show preview of the trip on Map.
     */
    @Override
    public void preview() {
        if (route != null && route.routeAvailable() && !inNavigation) {
            inPreview = true;
            if (beDirectionWidget.getParent() == null) this.addView(beDirectionWidget);
            beWidget.showNextPrevButton();
            beWidget.hideCurrentLocation();
            mCurrentRoute = route.getSourceFloor();
            beWidget.showNavigationBottomBar(route.getDestinationName(), "", route.getRoutes());
            initPreview();
        }
    }

    /**
     * Needs mCurrentRoute set. It resets to the first step, redraws that floor's route, rotates,
     * places the marker, picks source or floor-change labels, and enables next while disabling
     * previous.
     */
    private void initPreview() {
        currentStep = mCurrentRoute.getFirst();
        clearRoute();
        changeFloor(mCurrentRoute.getFloorId());
        drawRouteOnMap(mCurrentRoute, false);
        mJSInterface.rotate(mCurrentRoute.getInitialRotationAngle(), currentStep.rotationGeoJson());
        mJSInterface.setCurrentPosition(new BECurrentPosition(currentStep.getCurrentPoint()));
        if (mCurrentRoute.isSource()) {
            beDirectionWidget.setInitialDirectionLabels(route.getSourceName(), voiceAssistant);
        } else {
            beDirectionWidget.setUpAssistAfterFloorSwitch(voiceAssistant, mCurrentRoute.getStartNode().getPoint().getCategory().getName());
        }
        beWidget.enableNext();
        beWidget.disablePrevious();
    }

    /**
     * cleanup while destroying fragment.
     */
    public void onDestroy() {
        // clear() unsubscribes every stored subscription and leaves the composite usable; the
        // beacon manager is destroyed only if init created one.
        LogBackExtensions.logMessage(TAG, "Destroying Fragment ");
        subscriptions.clear();
        if (beaconManger != null) {
            LogBackExtensions.logMessage(TAG, "Destroying Beacon Manager ");
            beaconManger.onDestroy();
        }
    }
}
