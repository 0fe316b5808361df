/*
 * Shows one guidance sentence at a time. Each public method picks a string resource and its
 * arguments, and show formats the sentence, sets it as the text, and passes it to the voice
 * assistant when one is given. Turn words come from a step's state through turn, so the same LEFT,
 * RIGHT or other state gives the same phrase on screen and in speech.
 */
package com.belsatra.sdk.map;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.belsatra.sdk.R;
import com.belsatra.sdk.beacon.BEBeaconTracker;
import com.belsatra.sdk.model.BEStep;

/**
 * The guidance line at the top of the map; each sentence is spoken too when a
 * {@link VoiceAssistant} is given.
 */
public class TopDirectionWidget extends TextView {

    public TopDirectionWidget(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        setTextColor(Color.BLACK);
    }

    /**
     * A null voiceAssistant means the sentence is shown as text only; the spoken text is exactly
     * the displayed text.
     */
    private void show(VoiceAssistant voiceAssistant, int sentence, Object... args) {
        String text = getContext().getString(sentence, args);
        setText(text);
        if (voiceAssistant != null) {
            voiceAssistant.speak(text);
        }
    }

    private String turn(BEStep.State state) {
        // Only LEFT and RIGHT get their own phrase; any other state, null included, reads as go
        // straight.
        return getContext().getString(state == BEStep.State.LEFT ? R.string.be_turn_left
                : state == BEStep.State.RIGHT ? R.string.be_turn_right : R.string.be_go_straight);
    }

    public void setInitialDirectionLabels(String sourceName, VoiceAssistant voiceAssistant) {
        show(voiceAssistant, R.string.be_start, sourceName);
    }

    public void setInitialDirectionLabelsForBeacon(String sourceName, BEStep deviation, VoiceAssistant voiceAssistant) {
        show(voiceAssistant, R.string.be_start_and_turn, sourceName, turn(deviation.getState()));
    }

    public void setUpRouteAssistLabels(BEStep step, VoiceAssistant voiceAssistant) {
        show(voiceAssistant, R.string.be_at_point, step.getCurrentPoint().getName(), turn(step.getState()));
    }

    public void setUpRouteAssistForIntermediateNode(VoiceAssistant voiceAssistant, BEStep.State state) {
        show(voiceAssistant, R.string.be_turn, turn(state));
    }

    /**
     * This overload takes no state and names the next beacon and the destination instead of a
     * turn.
     */
    public void setUpRouteAssistForIntermediateNode(BEBeaconTracker next, VoiceAssistant voiceAssistant, String destinationName) {
        show(voiceAssistant, R.string.be_go_on_to, next.getName(), destinationName);
    }

    public void setUpRouteAssistForStartNode(BEBeaconTracker next, String name, VoiceAssistant voiceAssistant) {
        // With no next beacon tracker, the start sentence falls back to the after-floor-switch
        // sentence for the same name.
        if (next == null) {
            setUpAssistAfterFloorSwitch(voiceAssistant, name);
        } else {
            show(voiceAssistant, R.string.be_leave_to, name, next.getName());
        }
    }

    public void setUpAssistForFloorSwitch(VoiceAssistant voiceAssistant, String name) {
        show(voiceAssistant, R.string.be_floor_switch, name);
    }

    public void setUpAssistAfterFloorSwitch(VoiceAssistant voiceAssistant, String name) {
        show(voiceAssistant, R.string.be_after_floor_switch, name);
    }

    public void setUpAssistForDestinationReached(String destinationName, VoiceAssistant voiceAssistant) {
        show(voiceAssistant, R.string.be_destination_reached, destinationName);
    }
}
