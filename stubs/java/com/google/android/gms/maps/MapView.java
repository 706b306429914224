/* Stand-in for Google Maps (com.google.android.gms.maps): plain replacement for what only the
   Google Play services app provides. A view holding one GoogleMap, drawn as a placeholder with no tiles:
   a plain background with the circles as rings and the markers as dots (with their titles) placed around
   the camera target (Web Mercator at the camera zoom), and the device's location while the my-location
   layer is on. A tap calls the map's click listener with the tapped point. */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Only taps are handled. Drags, flings and pinches do not pan or zoom the camera, unlike the
 * Google Maps MapView, where these gestures move and zoom the map by default.
 */
public class MapView extends FrameLayout {

    private static final int BACKGROUND_COLOR = 0xFFE8E6E1;
    private static final int MARKER_COLOR = 0xFFE53935;
    private static final int MY_LOCATION_COLOR = 0xFF1E88E5;
    private static final int TEXT_COLOR = 0xFF424242;
    private static final double EARTH_RADIUS_METERS = 6378137.0;
    private static final int TILE_SIZE_DP = 256;

    private final GoogleMap map;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean destroyed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
        map = new GoogleMap(this);
    }

    /**
     * savedInstanceState is ignored, and there is no onSaveInstanceState, so the camera starts
     * again from its default. The library's MapView keeps its camera position across recreation
     * through these calls.
     */
    public void onCreate(Bundle savedInstanceState) {
        destroyed = false;
    }

    public void onResume() {
        map.resume();
    }

    public void onPause() {
        map.pause();
    }

    /** Stops the my-location updates; callbacks not yet delivered are dropped. */
    public void onDestroy() {
        destroyed = true;
        map.pause();
    }

    /** The placeholder keeps no tiles or caches, so there is nothing to free. */
    public void onLowMemory() {
    }

    /** Calls back with this view's map on the main looper. */
    public void getMapAsync(OnMapReadyCallback callback) {
        mainHandler.post(() -> {
            if (!destroyed) {
                callback.onMapReady(map);
            }
        });
    }

    private double worldSize() {
        return TILE_SIZE_DP * density * Math.pow(2, map.camera.zoom);
    }

    /** Web Mercator position (x, y) of a point in pixels of the whole world at the camera zoom. */
    private double[] worldPoint(LatLng latLng) {
        double size = worldSize();
        double x = (latLng.longitude + 180.0) / 360.0 * size;
        double sinLatitude = Math.sin(Math.toRadians(latLng.latitude));
        sinLatitude = Math.max(-0.9999, Math.min(0.9999, sinLatitude));
        double y = (0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI)) * size;
        return new double[] {x, y};
    }

    private PointF toScreen(LatLng latLng) {
        double[] centre = worldPoint(map.camera.target);
        double[] point = worldPoint(latLng);
        return new PointF((float) (getWidth() / 2.0 + point[0] - centre[0]), (float) (getHeight() / 2.0 + point[1] - centre[1]));
    }

    /**
     * This is the inverse of worldPoint, apart from its latitude clamp. At zoom 2 with density 1,
     * the world is 1024 px across. A tap at the view's centre, with the target at (0, 0), gives
     * worldX = worldY = 512, which maps back to longitude 0 and latitude 0.
     */
    private LatLng fromScreen(float x, float y) {
        double size = worldSize();
        double[] centre = worldPoint(map.camera.target);
        double worldX = centre[0] + x - getWidth() / 2.0;
        double worldY = centre[1] + y - getHeight() / 2.0;
        double longitude = worldX / size * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / size))));
        return new LatLng(latitude, longitude);
    }

    private float metersToPixels(double meters, double latitude) {
        double metersPerPixel = Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * EARTH_RADIUS_METERS / worldSize();
        return (float) (meters / metersPerPixel);
    }

    private float dp(float value) {
        return value * density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(BACKGROUND_COLOR);

        for (Circle circle : map.circles) {
            PointF centre = toScreen(circle.getCenter());
            float radius = metersToPixels(circle.getRadius(), circle.getCenter().latitude);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circle.getFillColor());
            canvas.drawCircle(centre.x, centre.y, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            paint.setColor(circle.getStrokeColor());
            canvas.drawCircle(centre.x, centre.y, radius, paint);
        }

        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
        for (Marker marker : map.markers) {
            PointF point = toScreen(marker.getPosition());
            drawDot(canvas, point.x, point.y, MARKER_COLOR);
            if (marker.getTitle() != null) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(TEXT_COLOR);
                canvas.drawText(marker.getTitle(), point.x, point.y - dp(14), paint);
            }
        }

        Location myLocation = map.getMyLocation();
        if (myLocation != null) {
            PointF point = toScreen(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            drawDot(canvas, point.x, point.y, MY_LOCATION_COLOR);
        }
        if (map.isMyLocationButtonShown()) {
            float left = getWidth() - dp(56);
            float top = dp(12);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawRect(left, top, left + dp(44), top + dp(44), paint);
            drawDot(canvas, left + dp(22), top + dp(22), MY_LOCATION_COLOR);
        }
    }

    private void drawDot(Canvas canvas, float x, float y, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, dp(8), paint);
        paint.setColor(color);
        canvas.drawCircle(x, y, dp(6), paint);
    }

    private boolean onMyLocationButton(float x, float y) {
        float left = getWidth() - dp(56);
        float top = dp(12);
        return map.isMyLocationButtonShown() && x >= left && x <= left + dp(44) && y >= top && y <= top + dp(44);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.hypot(event.getX() - downX, event.getY() - downY) <= touchSlop) {
                    performClick();
                    tap(event.getX(), event.getY());
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void tap(float x, float y) {
        if (onMyLocationButton(x, y)) {
            Location myLocation = map.getMyLocation();
            if (myLocation != null) {
                map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(myLocation.getLatitude(), myLocation.getLongitude())));
            }
            return;
        }
        map.click(fromScreen(x, y));
    }
}
