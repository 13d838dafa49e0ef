package com.welledor.avertinoo.activities;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.welledor.avertinoo.R;
import com.welledor.avertinoo.application.Avertinoo;
import com.welledor.avertinoo.bgm.BgmMapActivity;
import com.welledor.avertinoo.classes.Alert;
import com.welledor.avertinoo.classes.Bounds;
import com.welledor.avertinoo.classes.Countdown;

import java.util.ArrayList;

/**
 * Affichage de la carte géographique.
 */
public class Map extends BgmMapActivity {
    /** Identifiants de la sélection affichée (POI ou LIVE). */
    private static final int SELECTION_POI = 1;
    private static final int SELECTION_LIVE = 2;

    /** Couleur de remplissage des formes. */
    private static final int FILL_COLOR_ORANGE = 0x30FFBB33;
    /**
     * ARGB with low alpha so the map stays visible under the circles: 0x30 is about 19% opacity,
     * 0x40 about 25%.
     */
    private static final int FILL_COLOR_RED = 0x40FF4444;

    /** Couleur d'épaisseur des formes. */
    private static final int STROKE_COLOR_ORANGE = 0x15000000;
    private static final int STROKE_COLOR_RED = 0x20000000;

    /** Handler pour la mise à jour de l'interface graphique. */
    private static Handler handler;
    /** Activité affichée, que le compteur ferme. */
    private static Activity activity;
    /** Identifiant de la sélection affichée. */
    private static Integer selection;
    /** Compteur avant fermeture de l'activité. */
    private static Countdown countdown;
    /** Composant d'affichage de la géolocalisation. */
    private static MyLocationOverlay locationOverlay;

    /** Carte google qui affiche les points. */
    private static MapView mapView;
    /** Contrôle de la carte google. */
    private static MapController mapController;
    /** Contrôle de mise à l'échelle de la carte google. */
    private static View zoomView;

    /** Interface graphique. */
    private static TextView countView;
    private static ToggleButton poiButton;
    private static ToggleButton liveButton;

    /**
     * The static fields outlive one instance, so after a recreation such as a rotation, selection
     * and countdown keep their values and are only set up when null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Appel de la méthode parent.
        super.onCreate(savedInstanceState);
        // Affiche les vues de la page.
        setContentView(R.layout.map);
        // Force le système à utiliser la piste audio.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Création du Handler pour la communication avec les Thread.
        handler = new Handler();
        activity = this;

        // Récupérations de la carte google.
        mapView = (MapView) findViewById(R.id.map_view);
        mapController = mapView.getController();
        zoomView = mapView.getZoomControls();

        // Place la vue de mise à l'échelle de la carte google.
        LinearLayout layout = (LinearLayout) findViewById(R.id.map_zoom);
        layout.addView(zoomView);

        // Création de la vue de localisation GPS sur la carte google.
        locationOverlay = new MyLocationOverlay(this, mapView);
        
        // Récupération de l'interface graphique.
        countView = (TextView) findViewById(R.id.map_count);
        poiButton = (ToggleButton) findViewById(R.id.map_button_poi);
        liveButton = (ToggleButton) findViewById(R.id.map_button_live);        
        
        // Défini la sélection par défaut.
        if (selection == null) {
        	selection = SELECTION_POI;
        }
        
        // Défini le compteur avant fermeture.
        if (countdown == null) {
        	// 60-second countdown ticking every 1000 ms; when it ends the activity closes. Touches
        	// and the two buttons call start() again to extend it.
        	countdown = new Countdown(60 /* secondes */, 1000) {
                @Override
                public void onCount(int remain) {
                    // A tick can arrive while the activity is closing; the text is then left
                    // alone.
                    if (!activity.isFinishing()) {
                        String count = getString(R.string.map_count);
                        count = String.format(count, remain);
                        countView.setText(count);
                    }
                }
    
                @Override
                public void onFinish() {
                    activity.finish();
                }
            };
            // Started only on the first creation; a recreated activity reuses the running
            // countdown.
            countdown.start();
        } else {
        	// The new countView would stay blank until the next tick, so the remaining time is
        	// shown at once.
        	countdown.onCount(countdown.getRemain());
        }

        // Attend que la geolocalisation soit OK.
        locationOverlay.runOnFirstFix(new Runnable() {
            // Runs once the first GPS fix arrives, possibly after the activity has started closing
            // and outside the UI thread; addOverlays therefore goes through handler, so the overlay
            // list changes on the UI thread that draws it.
            public void run() {
                if (!isFinishing()) {
                    // Récupération de la position GPS.
                    GeoPoint mapPoint = locationOverlay.getMyLocation();
                    // Centre sur la position GPS connue.
                    mapController.animateTo(mapPoint);
                    // Défini le zoom par défaut.
                    mapController.setZoom(14);

                    // Uses the current selection, which a button may have changed before the fix
                    // arrived.
                    handler.post(new Runnable() {
                        public void run() {
                            addOverlays(selection);
                        }
                    });
                }
            }
        });

        // Active ou non le mode nuit.
        if (Main.getNightModeState()) {
            // The night filter is added last to the layout, so it is drawn over the map and its
            // controls.
            LinearLayout layer = new LinearLayout(this);
            layer.setBackgroundColor(getResources().getColor(R.color.night_filter));
            RelativeLayout relLayout = (RelativeLayout) findViewById(R.id.map_layout);
            relLayout.addView(layer, LayoutParams.FILL_PARENT,
                    LayoutParams.FILL_PARENT);
        }
        
        //ajout d'un écouteur sur la map afin de prolonger le compteur avant fermeture
        mapView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				countdown.start();
				// Returning false leaves the touch to the map, so panning and zooming still work
				// while the countdown restarts.
				return false;
			}
		});
        
        // Ajout d'un écouteur sur le bouton POI pour afficher les POIs.
        Button button = (Button) findViewById(R.id.map_button_poi);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The assignment also stores the choice in the static field, so it survives
                // recreation and is used when the first fix arrives.
                addOverlays(selection = SELECTION_POI);
                countdown.start();
            }
        });
        
        // Ajout d'un écouteur sur le bouton LIVE pour afficher les LIVEs.
        button = (Button) findViewById(R.id.map_button_live);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            	addOverlays(selection = SELECTION_LIVE);
                countdown.start();
            }
        });        
    }

    /**
     * Static state is released only when the activity is really closing; on a configuration change
     * the countdown and selection carry over to the next instance.
     */
    @Override
    protected void onDestroy() {
        // Supprime les objets persistants.
        if (isFinishing()) {
        	// Arrête le compteur avant fermeture.
        	if (countdown != null) {
	        	countdown.cancel();
	        	countdown = null;
        	}

        	// Supprime les objets persistants.
        	liveButton = null;
        	poiButton = null;
        	countView = null;
        	locationOverlay = null;
            zoomView = null;
            mapController = null;
            mapView = null;
            handler = null;
            activity = null;
        }
        // Appel la méthode du parent.
        super.onDestroy();
    }

    /**
     * Location and compass updates run only while the activity is in front; onPause turns them off
     * again.
     */
    @Override
    protected void onResume() {
        // Appel de la méthode parent.
        super.onResume();
        // Active la localisation GPS.
        locationOverlay.enableMyLocation();
        // Active la boussole electronique.
        locationOverlay.enableCompass();
    }

    @Override
    protected void onPause() {
        // Désactive la localisation GPS.
        locationOverlay.disableMyLocation();
        // Désactive la boussole eléctronique.
        locationOverlay.disableCompass();
        // Appelle la méthode du parent.
        super.onPause();
    }

    @Override
    protected boolean isRouteDisplayed() {
        // MapActivity requires this; no route is shown on this map.
        return false;
    }

    /**
     * Ajoute la liste des POI/LIVE sur la carte google.
     * @param alertType La liste des alertes POI ou LIVE à afficher.
     */
    private void addOverlays(final int alertType) {
        // Clears every overlay, including the position icon. Without a last fix the map stays
        // empty, but the toggle buttons are still set to alertType.
        if (!isFinishing()) {
            // Supprime les points existant.
            mapView.getOverlays().clear();

            // Ajout des points (que si le GPS est prêt).
            if (locationOverlay.getLastFix() != null) {
                // Liste des points à ajouter.
                ArrayList<Alert> list = new ArrayList<Alert>();
                // Construction de la boîte englobante.
                Bounds area = new Bounds(locationOverlay.getLastFix(), 30000.0);

                // Any other alertType leaves the list empty, so only the position icon is added.
                switch (alertType) {
                    case SELECTION_POI:
                        // Récupère la liste des POI à afficher.
                        list.addAll(Avertinoo.database.getPoiAlertsIn(area));
                        break;
                    case SELECTION_LIVE:
                        // Récupère la liste des LIVES à afficher.
                        list.addAll(Avertinoo.database.getLiveAlertsIn(area));
                        break;
                }

                // Active ou non les différents points homologués
                boolean activeDangerPerm = Avertinoo.preferences.isActiveDangerPerm();
                boolean activeDangerFreq = Avertinoo.preferences.isActiveDangerFreq();
                boolean activeRiskTemp = Avertinoo.preferences.isActiveRiskTemp();
                boolean activePerturbation = Avertinoo.preferences.isActivePerturbation();

                // Pour chaque alerte à ajouter sur la carte google.
                for (int i = 0; i < list.size() && i < 50; ++i) {
                    // Test le type de l'alerte.
                    switch (list.get(i).getGenre()) {
                        // Only the first 50 list entries are examined; entries skipped by a
                        // preference or with an unlisted genre still use up one of the 50.
                        case 'C':
                        case 'F':
                            // Vérifie les préférences du type de l'alerte.
                            if (activeDangerPerm) {
                                mapView.getOverlays().add(getOverlay(list.get(i)));
                            }
                            break;
                        case 'M':
                            // Vérifie les préférences du type de l'alerte.
                            if (activeDangerFreq) {
                                mapView.getOverlays().add(getOverlay(list.get(i)));
                            }
                            break;
                        case 'T':
                        case 'L':
                            // Vérifie les préférences du type de l'alerte.
                            if (activeRiskTemp) {
                                mapView.getOverlays().add(getOverlay(list.get(i)));
                            }
                            break;
                        case 'D':
                            // Vérifie les préférences du type de l'alerte.
                            if (activePerturbation) {
                                mapView.getOverlays().add(getOverlay(list.get(i)));
                            }
                            break;
                    }
                }

                // Ajout de l'icône de position.
                mapView.getOverlays().add(locationOverlay);
                // Added after the alerts so the position icon is drawn above the circles.
                mapView.postInvalidate();
            }

            // Mise a jour de l'interface graphique.
            handler.post(new Runnable() {
                public void run() {
                    poiButton.setChecked(alertType == SELECTION_POI);
                    liveButton.setChecked(alertType == SELECTION_LIVE);
                }
            });
        }
    }

    /**
     * Retourne une nouvelle Overlay défini comme étant un cercle (icône de
     * l'alerte à afficher).
     * @param alert L'Alerte à dessiner dans l'icône.
     * @return Une Overlay défini comme étant un cercle (icône de l'alerte a
     *         afficher).
     */
    private Overlay getOverlay(final Alert alert) {
        Overlay overlay = new Overlay() {
            @Override
            public boolean onTap(GeoPoint geoPoint, MapView mapView) {
                //TODO : Il faudrait afficher le titre de l'alerte quand on clic.
                return super.onTap(geoPoint, mapView);
            }

            // Called on every redraw, so the radius is recomputed from the current projection and
            // circles measured in metres follow the zoom level.
            @Override
            public void draw(Canvas canvas, MapView mapView, boolean shadow) {
                // The circles have no shadow; drawn in both passes, they would be painted twice.
                if (shadow) {
                    return;
                }
                // Défini des variables.
                int fillColor;
                int strokeColor;
                float radius;

                // Test le type de l'alerte.
                switch (alert.getGenre()) {
                    case 'C':
                    case 'F':
                        // Couleur de remplissage.
                        fillColor = FILL_COLOR_RED;
                        // Couleur de l'épaisseur.
                        strokeColor = STROKE_COLOR_RED;
                        break;
                    case 'M':
                        // Couleur de remplissage.
                        fillColor = FILL_COLOR_ORANGE;
                        // Couleur de l'épaisseur.
                        strokeColor = STROKE_COLOR_ORANGE;
                        break;

                    case 'T':
                    case 'L':
                        // Couleur de remplissage.
                        fillColor = FILL_COLOR_RED;
                        // Couleur de l'épaisseur.
                        strokeColor = STROKE_COLOR_RED;
                        break;
                    case 'D':
                        // Couleur de remplissage.
                        fillColor = FILL_COLOR_ORANGE;
                        // Couleur de l'épaisseur.
                        strokeColor = STROKE_COLOR_ORANGE;
                        break;

                    // Unlisted genres are drawn red, though addOverlays never adds them.
                    default:
                        // Couleur de remplissage.
                        fillColor = FILL_COLOR_RED;
                        // Couleur de l'épaisseur.
                        strokeColor = STROKE_COLOR_RED;
                }

                // Récupère l'objet représentant les projections de la carte google.
                Projection projection = mapView.getProjection();
                // Calcule les coordonnées de l'alerte.
                double lat = alert.getLat();
                double lng = alert.getLon();
                int latitude = (int) (lat * 1E6);
                // GeoPoint takes microdegrees; the cast truncates, e.g. 48.8566 becomes 48856600.
                int longitude = (int) (lng * 1E6);
                GeoPoint geoCenter = new GeoPoint(latitude, longitude);

                // Récupère les coordonnées de l'alerte en pixels.
                Point pxlCenter = projection.toPixels(geoCenter, null);
                // Calcule des la précision de l'alerte.

                //Cas d'une alerte sans précision mais avec une vitesse connue
                if ((alert.getAc() == 0) && (alert.getSpeed() != null)) {
                    // Here the radius is in pixels and does not change with zoom: speeds up to 50
                    // give 15 px, 150 and above give 25 px.
                    int pxlMin = 15;
                    int pxlMax = 25;
                    int spdMin = 50;
                    int spdMax = 150;
                    // Slope (25 - 15) / (150 - 50) = 0.1 px per unit, so a speed of 90 gives 15 +
                    // 0.1 * 40 = 19 px.
                    float slope = (float) (pxlMax - pxlMin) / (spdMax - spdMin);

                    //Interpolation linéaire (avec valeur min fixe en dessous de spdMin et valeur max fixe au-dessus de spdMax par
                    //la parenthèse Math.min(pxlMax, Math.max(pxlMin, ...
                    radius = Math.min(pxlMax, Math.max(pxlMin,
                            pxlMin + slope * (alert.getSpeed() - spdMin)));
                } else {
                    // Otherwise the radius is in metres, chosen by getAc(); the 0 case is reached
                    // only when getSpeed() is null.
                    switch (alert.getAc()) {
                        case 0:
                            radius = 1000;
                            break;
                        case 3:
                            radius = 250;
                            break;
                        case 2:
                            radius = 1000;
                            break;
                        case 1:
                            radius = 2000;
                            break;
                        default:
                            radius = 1000;
                            break;
                    }

                    // Latitude of the point radius metres due north (bearing 0) on a sphere of
                    // radius 6.371E6 m; 1000 m adds about 0.009 degrees.
                    double lat2 = Math.toDegrees(Math.asin(
                    			Math.sin(Math.toRadians(lat))
                                       * Math.cos((radius / 6.371E6))
                                       + Math.cos(Math.toRadians(lat))
                                         * Math.sin((radius / 6.371E6)) * Math.cos(0)));
                    double lng2 = lng;
                    int lat2E6 = (int) (lat2 * 1E6);
                    int lng2E6 = (int) (lng2 * 1E6);

                    GeoPoint geoBorder = new GeoPoint(lat2E6, lng2E6);

                    Point pxlBorder = projection.toPixels(geoBorder, null);
                    // The pixel distance to that northern point becomes the on-screen radius.
                    radius = Math.abs(pxlBorder.y - pxlCenter.y);
                }
                // Défini les propriétés du Paint.
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // First a filled disc in the fill colour, then an outline of the same circle in
                // the stroke colour on top.
                paint.setColor(fillColor);
                paint.setStyle(Style.FILL_AND_STROKE);

                // Dessine le centre de l'icône.
                canvas.drawCircle(pxlCenter.x, pxlCenter.y, radius, paint);

                // Défini les propriétés du Paint.
                paint.setColor(strokeColor);
                paint.setStyle(Style.STROKE);

                // Dessine l'épaisseur de l'icône.
                canvas.drawCircle(pxlCenter.x, pxlCenter.y, radius, paint);
                
                
                // Appelle la mothode du parent.
                super.draw(canvas, mapView, shadow);
            }
        };
        // Retourne l'icône de la carte google à afficher.
        return overlay;
    }
}
