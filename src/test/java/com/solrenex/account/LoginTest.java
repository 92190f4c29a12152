package com.solrenex.account;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.solrenex.AppTest;
import com.solrenex.mActivities.PptActivity;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void logInWithOtpOpensSlides() {
        Intent next = logIn("requester1");
        assertEquals(PptActivity.class.getName(), next.getComponent().getClassName());
    }
}
