/*
 * Wraps each method carrying ResolvedDexParams in an around advice that decrypts its first
 * argument and encrypts what it returns. The annotation's name picks a DexHttpServer bean from
 * DexHttpFactory and its validate value picks an optional ParamsValidate. The steps run in a fixed
 * order: validate before decrypt, decrypt, validate after decrypt, call the method, serialize,
 * encrypt. The caller's x-sender-id header travels in a small map to the validator, the encryptor
 * and every error reply.
 */
package com.lanvivia.dex.aop;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanvivia.dex.factory.DexHttpFactory;
import com.lanvivia.dex.service.httpserver.DexHttpServer;
import com.lanvivia.dex.validate.ParamsValidate;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 解密被注解方法的第一个参数，并加密其返回结果
 */
@Component
@Aspect
public class ResolvedDexParamsAop {
    /**
     * Lookup source for the server and validator beans; its maps are filled only once the Spring
     * context has refreshed.
     */
    @Autowired
    private DexHttpFactory dexHttpFactory;
    private Logger logger = LoggerFactory.getLogger(ResolvedDexParamsAop.class);

    @Pointcut("@annotation(com.lanvivia.dex.aop.ResolvedDexParams)")
    private void resolvePointCut() {

    }

    /**
     * Binding the annotation as a parameter gives the advice the name and validate values of the
     * exact method being called.
     */
    @Around("resolvePointCut() && @annotation(resolvedDexParams)")
    public Object doAround(ProceedingJoinPoint proceedingJoinPoint, ResolvedDexParams resolvedDexParams) {
        DexHttpServer dexHttpServer = dexHttpFactory.getDexHttpServer(resolvedDexParams.name());
        //未指定或找不到服务端处理类时不做加解密
        if (dexHttpServer == null) {
            dexHttpServer = new DexHttpServer();
        }
        // These lookups sit outside the try block, so a call with no bound request fails with a
        // NullPointerException instead of an error reply.
        HttpServletRequest request = ((ServletRequestAttributes) Objects.requireNonNull(RequestContextHolder.getRequestAttributes())).getRequest();
        HttpServletResponse response = ((ServletRequestAttributes) Objects.requireNonNull(RequestContextHolder.getRequestAttributes())).getResponse();
        //转发调用方senderID给解密方
        String senderId =  request.getHeader("x-sender-id");
        // Holds only the senderID entry here; a request without the header stores null under that
        // key.
        Map<String, String> publicKeyMap = new HashMap<>(2);
        publicKeyMap.put("senderID", senderId);
        logger.info("请求方senderID=========" + senderId);
        try {
            Object[] args = proceedingJoinPoint.getArgs();
            if (args != null && args.length > 0) {
                // A null first argument throws here, and the catch block turns that into an error
                // reply.
                String arg = args[0].toString();
                ParamsValidate paramsValidate = dexHttpFactory.getParamsValidate(resolvedDexParams.validate());
                //在解密之前判断请求的合法性
                if (paramsValidate != null && !paramsValidate.validateBeforeDecrypt(arg, publicKeyMap, request, response)) {
                    return dexHttpServer.getExceptioinRtn("参数解密前校验未通过", publicKeyMap);
                }
                logger.info("请求参数解密前数据为=========" + arg);
                arg = dexHttpServer.decrypt(arg);
                // The decrypted String replaces the original first argument in the array that
                // proceed passes on, so the target method receives plaintext.
                args[0] = arg;
                logger.info("请求参数解密后数据为=========" + arg);

                //在解密之后判断请求的合法性
                if (paramsValidate != null && !paramsValidate.validateAfterDecrypt(arg, request, response)) {
                    return dexHttpServer.getExceptioinRtn("参数解密后校验未通过", publicKeyMap);
                }
            }
            Object value = proceedingJoinPoint.proceed(args);
            String str;
            // A String result is encrypted as is; anything else is first turned into JSON with
            // null values kept, e.g. a map {a=null} becomes {"a":null}.
            if (value instanceof String) {
                str = value.toString();
            } else {
                str = JSONObject.toJSONString(value, SerializerFeature.WriteMapNullValue);
            }
            logger.info("返回结果加密前数据为=========" + str);
            str = dexHttpServer.encrypt(str, publicKeyMap);
            logger.info("返回结果加密后数据为=========" + str);
            // The caller receives this encrypted String, not the method's own return value.
            return str;
        } catch (Throwable throwable) {
            // Any failure, including one thrown by the target method or by encryption, ends in an
            // error reply built from its message, which may be null.
            throwable.printStackTrace();
            return dexHttpServer.getExceptioinRtn(throwable.getMessage(), publicKeyMap);
        }
    }


}
