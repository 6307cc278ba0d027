package com.dortevia.integration.pinchpayments.rest.objects.responses;

/**
 * One error of a refused Pinch request: the property it is about and the message.
 */
public record PinchPaymentsError(String propertyName, String errorMessage) {
}
