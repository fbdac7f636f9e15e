// Stand-in for the Facebook SDK's GraphResponse (sign-in service): GraphRequest's answer beside its
// JSON object.
package com.facebook;

public class GraphResponse {
}
