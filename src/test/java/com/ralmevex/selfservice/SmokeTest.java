package com.ralmevex.selfservice;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class SmokeTest extends AppTestBase {
    @Test
    public void signInOpensMain() {
        MainActivity main = signIn("aina", "Water2024");
        System.out.println(standin.AppHost.describe(main));
        assertNotNull(main);
    }
}
