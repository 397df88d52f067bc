// Stand-in for the Leadbolt SDK, a service that is not rebuilt here: only declared, never used.
package com.Leadbolt;

public class AdWebView {
}
