/*
 * Builds a short-lived HS256-signed JWT for a first authentication step, carrying the given uid as
 * the token id and the verification code as a custom claim.
 */
package com.ralmevex.selfservice.utils;

import android.util.Base64;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.impl.DefaultClaims;

import java.security.Key;
import java.util.Date;

import javax.crypto.spec.SecretKeySpec;

public class FirstSvcToken {
    public static String generateUidToken(String uid, String verificationCode) {
        // The JWT signature algorithm we will be using to sign the token
        SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.HS256;

        long nowMillis = System.currentTimeMillis();
        Date now = new Date(nowMillis);

        // We will sign our JWT with our ApiKey secret
        byte[] apiKeySecretBytes = Base64.decode(new String(Base64.encode("YOUR_JWT_SECRET".getBytes(), Base64.DEFAULT)), Base64.DEFAULT);

        // The key takes the algorithm's JCA name, HmacSHA256, so the signer accepts it for HS256.
        Key signingKey = new SecretKeySpec(apiKeySecretBytes, signatureAlgorithm.getJcaName());

        Claims claims = new DefaultClaims();
        claims.put("verification_code", verificationCode);
        claims.setSubject("OnFirstAuth");
        claims.setIssuedAt(now);
        claims.setIssuer("SelfServiceApps");
        // The uid becomes the standard jti claim, alongside sub, iat and iss.
        claims.setId(uid);
        JwtBuilder builder = Jwts.builder().setClaims(claims).signWith(signatureAlgorithm, signingKey);

        // Token expires in 15 minutes
        builder.setExpiration(new Date(nowMillis + 15*60*1000));

        // compact() signs and serializes the token as header.payload.signature; its exp claim lies
        // 900000 ms (15*60*1000) after the iat instant.
        return builder.compact();
    }
}
