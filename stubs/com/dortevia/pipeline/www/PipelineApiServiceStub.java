/*
 * Stand-in for the SOAP client of the Pipeline CRM web service (generated from the service's
 * WSDL), which cannot be reached from here. Every request is recorded and fails as not available
 * (a RemoteException, as a failed call of the real client does).
 */
package com.dortevia.pipeline.www;

import com.dortevia.pipeline.AccountAddRequest;
import com.dortevia.pipeline.AccountAddResponse;
import com.dortevia.pipeline.AccountGetRequest;
import com.dortevia.pipeline.AccountGetResponse;
import com.dortevia.pipeline.AccountListRequest;
import com.dortevia.pipeline.AccountListResponse;
import com.dortevia.pipeline.AccountUpdateRequest;
import com.dortevia.pipeline.ContactAddRequest;
import com.dortevia.pipeline.ContactAddResponse;
import com.dortevia.pipeline.ContactGetRequest;
import com.dortevia.pipeline.ContactGetResponse;
import com.dortevia.pipeline.ContactListRequest;
import com.dortevia.pipeline.ContactListResponse;
import com.dortevia.pipeline.ContactUpdateRequest;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.ServiceClient;

public class PipelineApiServiceStub {

    public static final String NOT_AVAILABLE = "Pipeline is not available.";

    private static final List<Object> REQUESTS = Collections.synchronizedList(new ArrayList<>());

    private ServiceClient serviceClient;

    public PipelineApiServiceStub() throws AxisFault {
    }

    /**
     * @return the SOAP client the requests would go through, to which headers (such as the
     *         security header) are added
     */
    public ServiceClient _getServiceClient() throws AxisFault {
        if (serviceClient == null) {
            serviceClient = new ServiceClient();
        }
        return serviceClient;
    }

    public AccountAddResponse accountAdd(AccountAddRequest request) throws RemoteException {
        throw refuse(request);
    }

    public AccountGetResponse accountGet(AccountGetRequest request) throws RemoteException {
        throw refuse(request);
    }

    public AccountListResponse accountList(AccountListRequest request) throws RemoteException {
        throw refuse(request);
    }

    public void accountUpdate(AccountUpdateRequest request) throws RemoteException {
        throw refuse(request);
    }

    public ContactAddResponse contactAdd(ContactAddRequest request) throws RemoteException {
        throw refuse(request);
    }

    public ContactGetResponse contactGet(ContactGetRequest request) throws RemoteException {
        throw refuse(request);
    }

    public ContactListResponse contactList(ContactListRequest request) throws RemoteException {
        throw refuse(request);
    }

    public void contactUpdate(ContactUpdateRequest request) throws RemoteException {
        throw refuse(request);
    }

    private static RemoteException refuse(Object request) {
        REQUESTS.add(request);
        return new RemoteException(NOT_AVAILABLE);
    }

    /**
     * @return the requests made so far, oldest first
     */
    public static List<Object> getRequests() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS);
        }
    }
}
