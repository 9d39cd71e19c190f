package com.qualcomm.suapp.controller;

import com.google.common.eventbus.Subscribe;
import com.qualcomm.suapp.eventbus.QcEventBus;
import com.qualcomm.suapp.eventbus.events.QuickViewUpdateEvent;
import com.qualcomm.suapp.eventbus.events.TopSplitPanePositionEvent;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.fxml.FXML;
import javafx.scene.control.SplitPane;
import javafx.util.Duration;

public class TopViewController {

    /**
     * Divider positions as fractions of the pane: 0.98 leaves the second pane nearly hidden, while
     * 0.6 gives it 40 percent.
     */
    private final double COLLAPSED_POSITION = 0.98;
    private final double EXPANDED_POSITION = 0.6;

    @FXML
    private SplitPane splitPane;

    private boolean isUpdateView;
    private boolean isCollapsing;

    /**
     * This initialize class is called when the View is loaded and register the events
     */
    @FXML
    public void initialize() {
        QcEventBus.register(this);

        // Controls splitpane divider to work with a pre-defined position
        splitPane.getDividers().get(0).positionProperty().addListener((observable, oldPosition, newPosition) -> {
            // Outside an animation, any divider move snaps back to the fixed position for the
            // current state, so the divider never rests in between. isUpdateView is set before
            // animating and cleared when the animation finishes.
            if (!isUpdateView) {
                splitPane.getDividers().get(0).setPosition(isCollapsing ? COLLAPSED_POSITION : EXPANDED_POSITION);
            }
        });
    }

    /**
     * Handles the update of the view after quick view btn is clicked
     * @param event the event to be handled
     */
    @Subscribe
    public void onQuickViewClicked(QuickViewUpdateEvent event) {
        if (event != null) {
            isUpdateView = true;
            // Gets the split pane position
            boolean isExpanded = splitPane.getDividers().get(0).getPosition() < 0.9;

            // Expands or collapses/reduces the top view according to apps desired state
            switch (event.getType()) {
                // CHANGE_POSITION toggles the state, while REFRESH_POSITION re-applies the current
                // one.
                case CHANGE_POSITION:
                    if (isExpanded) {
                        collapseView();
                    } else {
                        expandView();
                    }
                    break;
                case REFRESH_POSITION:
                    if (isExpanded) {
                        expandView();
                    } else {
                        collapseView();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void collapseView() {
        isCollapsing = true;
        // Animate split pane position to reduce size
        animateChangePosition(true);
        QcEventBus.post(new TopSplitPanePositionEvent(TopSplitPanePositionEvent.EventType.COLLAPSED));
    }

    private void expandView() {
        isCollapsing = false;
        // Animate split pane position to increase size
        animateChangePosition(false);
        QcEventBus.post(new TopSplitPanePositionEvent(TopSplitPanePositionEvent.EventType.EXPANDED));
    }

    private void animateChangePosition(boolean isCollapsed) {
        KeyValue keyValue = new KeyValue(splitPane.getDividers().get(0).positionProperty(),
                isCollapsed ? COLLAPSED_POSITION : EXPANDED_POSITION);
        Timeline timeline = new Timeline(new KeyFrame(Duration.millis(250), keyValue));
        // Snapping resumes only once the 250 ms animation ends.
        timeline.setOnFinished(e -> isUpdateView = false);
        timeline.play();
    }

}
