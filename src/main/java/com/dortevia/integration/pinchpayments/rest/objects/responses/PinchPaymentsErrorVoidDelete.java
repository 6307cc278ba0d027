package com.dortevia.integration.pinchpayments.rest.objects.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The errors of a refused void or delete at Pinch, which come as an object holding the list.
 */
public record PinchPaymentsErrorVoidDelete(@SerializedName("errors") List<PinchPaymentsError> errorMessages) {
}
