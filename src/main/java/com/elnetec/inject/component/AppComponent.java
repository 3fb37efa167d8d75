package com.elnetec.inject.component;

/**
 * The application's component, created once by ElneTecApplication.getComponent().
 */
public class AppComponent {
}
