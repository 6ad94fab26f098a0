/*
 * Builds compact JWTs signed with HMAC-SHA256 using the secret key, carrying the access key,
 * server URL, an optional service name and the query-parameter map as claims. A random UUID nonce
 * makes every token different, even for identical inputs.
 */
package com.milatix.openapi.util;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.util.Map;
import java.util.UUID;

public class JwtUtils {

    /**
     * This overload adds a SERVICE_NAME claim and is otherwise identical to the four-argument one.
     */
    public static String createToken(String accessKey, String secretKey, String serverUrl, String serviceName, Map<String, Object> queryParams) {
        try {
            Algorithm algorithm = Algorithm.HMAC256(secretKey);
            return JWT.create()
                    .withClaim("ACCESS_KEY", accessKey)
                    .withClaim("SERVER_URL", serverUrl)
                    .withClaim("SERVICE_NAME", serviceName)
                    .withClaim("QUERY_PARAM", queryParams)
                    .withClaim("nonce", UUID.randomUUID().toString())
                    .sign(algorithm);
        } catch (Exception e) {
            // Any failure in building the key or signing the token, such as a null secret, is
            // rethrown unchecked with its cause attached.
            throw new RuntimeException("Failed to create JWT token", e);
        }
    }

    /**
     * This overload omits the SERVICE_NAME claim entirely rather than setting it to null.
     */
    public static String createToken(String accessKey, String secretKey, String serverUrl, Map<String, Object> queryParams) {
        try {
            Algorithm algorithm = Algorithm.HMAC256(secretKey);
            return JWT.create()
                    .withClaim("ACCESS_KEY", accessKey)
                    .withClaim("SERVER_URL", serverUrl)
                    .withClaim("QUERY_PARAM", queryParams)
                    .withClaim("nonce", UUID.randomUUID().toString())
                    .sign(algorithm);
        } catch (Exception e) {
            throw new RuntimeException("Failed to create JWT token", e);
        }
    }

}
