package com.ixdaren.mobileehr.components;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NumberStepperTest {

    @Test
    public void typedNumberIsKeptInRange() {
        NumberStepper stepper = new NumberStepper(RuntimeEnvironment.getApplication(), false);
        stepper.setMaximum(50);
        stepper.setMinimum(10);
        EditText field = (EditText) stepper.getChildAt(0);

        // A first digit below the minimum stays while the number is typed
        field.getText().clear();
        field.getText().append("3");
        field.getText().append("5");
        assertEquals(Integer.valueOf(35), stepper.getCurrentValue());

        // A number above the maximum is still reverted
        field.getText().append("0");
        assertEquals(Integer.valueOf(35), stepper.getCurrentValue());
    }
}
