/*
 * Keeps local customers and their addresses in step with accounts and contacts held by a remote
 * SOAP service. The push path, syncAccount, links a customer to a remote account it finds by name,
 * or creates one, and reconciles contacts. The pull path, syncAccountPull, links a remote account
 * to an existing customer, or creates one. Links are stored on both sides: the customer keeps the
 * remote account number and each linked address keeps a remote contact number, while the remote
 * account and contact keep the local id. Each remote call builds its own stub with a WS-Security
 * header, and a RemoteException becomes an ExceptionMainFree. Commits happen after many single
 * steps, so a failure partway leaves the earlier steps stored.
 */
package com.peldatec.eve.modules.logic.integration;

import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logic.accounts.UtilAddress;
import com.peldatec.security.Encryptor;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounts.AccountFPO;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fbdata.accounts.AddressInformation;
import com.dortevia.fbdata.accounts.Country;
import com.dortevia.fbdata.accounts.State;
import com.dortevia.fbdata.customer.CustomerFPO;
import com.dortevia.pipeline.Account;
import com.dortevia.pipeline.AccountAddRequest;
import com.dortevia.pipeline.AccountAddResponse;
import com.dortevia.pipeline.AccountGetRequest;
import com.dortevia.pipeline.AccountGetResponse;
import com.dortevia.pipeline.AccountList;
import com.dortevia.pipeline.AccountListItem;
import com.dortevia.pipeline.AccountListRequest;
import com.dortevia.pipeline.AccountListResponse;
import com.dortevia.pipeline.AccountUpdateRequest;
import com.dortevia.pipeline.Contact;
import com.dortevia.pipeline.ContactAddRequest;
import com.dortevia.pipeline.ContactAddResponse;
import com.dortevia.pipeline.ContactGetRequest;
import com.dortevia.pipeline.ContactGetResponse;
import com.dortevia.pipeline.ContactList;
import com.dortevia.pipeline.ContactListItem;
import com.dortevia.pipeline.ContactListRequest;
import com.dortevia.pipeline.ContactListResponse;
import com.dortevia.pipeline.ContactUpdateRequest;
import com.dortevia.pipeline.Phone;
import com.dortevia.pipeline.www.PipelineApiServiceStub;
import com.dortevia.sdk.constants.ShippingTermsConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.sdk.constants.accounts.CustomerStatusConst;
import com.dortevia.util.UtilRepository;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.AxisFault;
import org.apache.axis2.client.ServiceClient;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Business logic layer for Pipeline Syncing
 */
@Service
public class LogicPipeline extends ImplController
{

	/**
	 * Street text for local addresses that have no street, used when the main address must be
	 * created empty and when a remote address or contact has no street lines.
	 */
	public static final String DEFAULT_STREET = "None";
	/**
	 * Names of the system properties read on every request; the password property holds an
	 * encrypted value that getPassword decrypts.
	 */
	public static final String PROPERTY_PIPELINE_USERNAME = "Pipeline Username";
	public static final String PROPERTY_PIPELINE_PASSWORD = "Pipeline Password";
	/**
	 * The three status strings are compared case-insensitively when syncAccount ranks remote
	 * accounts; new remote accounts are always created with STATUS_CUSTOMER.
	 */
	protected static final String STATUS_PROSPECT = "Prospect";
	protected static final String STATUS_CUSTOMER = "Customer";
	protected static final String STATUS_DEAD = "Dead";
	/**
	 * Message prefix that getNiceException maps to a login error instead of a generic integration
	 * error.
	 */
	protected static final String AUTHENTICATION_FAIL = "The security token could not be authenticated or authorized";
	/**
	 * Keys of the map returned by getBestCustomerName; KEY_NAME is always present and KEY_CUSTOMER
	 * only when a customer was found.
	 */
	protected static final String KEY_CUSTOMER = "Customer";
	protected static final String KEY_NAME = "Name";
	private static final Logger LOGGER = FBLogger.getLogger(LogicPipeline.class);
	private Encryptor encryptor = null;

	/**
	 * All address saves go through this injected logic, with the owning account id, rather than
	 * straight to the address repository.
	 */
	@Autowired
	private LogicAddress addressLogic;

	public LogicPipeline()
	{
		encryptor = Encryptor.getInstance();
	}

	public LogicAddress getAddressLogic()
	{
		return addressLogic;
	}

	/**
	 * Returns the remote account number for the customer. An already linked customer, one whose
	 * stored number is above zero, is only reconciled. Otherwise unlinked remote accounts with the
	 * same name are searched: one is chosen and linked, or a new remote account is created when
	 * none is found. Throws NOT_FOUND when the customer is missing or its id is not positive.
	 */
	public int syncAccount(final int customerId)
	{
		// load main objects
		CustomerFPO customer = getCustomerRepository().findById(customerId);
		if ((customer != null) && (customer.getId() > 0))
		{
			// if an account already exists
			if (customer.getPipelineAccountNum() > 0)
			{
				// Only contacts and addresses are reconciled here; no account fields are pushed
				// for a customer that is already linked.
				updateCustomer(customer);
				return customer.getPipelineAccountNum();
			}
			// search pipeline for account information
			final AccountList accountList = getAccountList(customer.getName(), null, null, Boolean.FALSE, null);
			// is there an account in pipeline?
			if ((accountList != null) && !accountList.getAccountListItemList().isEmpty())
			{
				// Every account found by name is fetched in full, one remote call each. The first
				// one is the starting choice. A later account replaces it when the current choice
				// is inactive and the later one is active. It also replaces it when the statuses
				// differ and the later status ranks higher, in the order Customer, Prospect, Dead.
				Account account = null;
				for (final AccountListItem item : accountList.getAccountListItemList())
				{
					// Worked case: A is active with status Dead, B active Prospect, C inactive
					// Customer. A starts. B replaces A because the statuses differ and A is not
					// Customer. C replaces B because the statuses differ and Customer ranks first,
					// even though C is inactive.
					final Account existingAccount = getPipelineAccount(item.getAccountNumber());
					final String existingStatus = existingAccount.getStatus();

					if (account == null)
					{
						account = existingAccount;
					}
					else
						if (!account.getActive() && existingAccount.getActive())
						{
							account = existingAccount;
						}
						else
							if (!account.getStatus().equalsIgnoreCase(existingStatus))
							{
								if (existingStatus.equalsIgnoreCase(STATUS_CUSTOMER))
								{
									account = existingAccount;
								}
								else
									if (existingStatus.equalsIgnoreCase(STATUS_PROSPECT)
											&& !account.getStatus().equalsIgnoreCase(STATUS_CUSTOMER))
									{
										account = existingAccount;
									}
									else
										if (existingStatus.equalsIgnoreCase(STATUS_DEAD)
												&& !account.getStatus().equalsIgnoreCase(STATUS_CUSTOMER)
												&& !account.getStatus().equalsIgnoreCase(STATUS_PROSPECT))
										{
											account = existingAccount;
										}
							}
				}
				// Writes the customer id back to the chosen account and sets its sync flag before
				// any contacts are matched.
				updateAccount(account, customer.getId());
				// Contacts on this path are only matched to addresses. The contacts that stay
				// unmatched are not used, so none of them becomes a local address here, unlike
				// updateCustomer.
				final List<ContactListItem> contactList = getContactListForAccountNonLinked(account.getAccountNumber());
				List<Address> addressList = getAddressRepository().findAllByAccountId(customer.getAccountId());
				addressList = getUnlinkedAddresses(addressList);
				linkContactsToAddresses(contactList, addressList);

				// intValue narrows the Long account number to int, so the stored number must fit
				// in an int.
				customer.setPipelineAccountNum(account.getAccountNumber().intValue());
				customer = (CustomerFPO) getCustomerRepository().save(customer);
				getTransactionRepository().commit();
				return customer.getPipelineAccountNum();
			}
			// no account in pipeline -- push current fb account data
			return createPipelineAccount(customer);
		}
		throw new ExceptionMainFree(CodeObjectConst.CUSTOMER, CodeErrorConst.NOT_FOUND);

	}

	/**
	 * Reconciles in three steps for an already linked customer. Contacts are matched to unlinked
	 * addresses by name, each unmatched contact becomes a new local address, and each unmatched
	 * address becomes a new remote contact. The order matters: the linking step removes matched
	 * addresses from addressList, so the last step sees only the leftovers.
	 */
	private void updateCustomer(CustomerFPO customer)
	{
		// get the linked account contact list
		final long pipelineAccountNum = customer.getPipelineAccountNum();
		List<ContactListItem> contactList = getContactListForAccountNonLinked(pipelineAccountNum);
		// get the unlinked address list
		List<Address> addressList = getAddressRepository().findAllByAccountId(customer.getAccountId());
		addressList = getUnlinkedAddresses(addressList);
		// create the linked address list
		contactList = linkContactsToAddresses(contactList, addressList);
		createLinkedAddresses(customer, contactList);
		// create the linked contacts list
		createLinkedContacts(addressList, pipelineAccountNum, customer.getAccountId());
	}

	/**
	 * Returns the contacts that found no address. A contact matches when "first last" equals the
	 * address attn exactly and case-sensitively: "Ann Lee" matches attn "Ann Lee" but not "ann
	 * lee". Each matched address is removed from the caller's list, so one address links to at
	 * most one contact. When either list is empty, the given contact list itself is returned.
	 */
	private List<ContactListItem> linkContactsToAddresses(final List<ContactListItem> contactList,
			final List<Address> addressList)
	{
		if (contactList.isEmpty() || addressList.isEmpty())
		{
			return contactList;
		}
		final List<ContactListItem> unlinkedContactList = new ArrayList<ContactListItem>();
		// link the contact with the address - update the contact with the FB ID
		for (final ContactListItem contactItem : contactList)
		{
			Address fbAddress = null;
			for (final Address address : addressList)
			{
				// String concatenation turns a null first or last name into the text "null", which
				// then takes part in the comparison.
				final String name = contactItem.getFirstName() + " " + contactItem.getLastName();
				if (name.equals(address.getAttn()))
				{
					fbAddress = address;
					break;
				}
			}
			if (fbAddress == null)
			{
				unlinkedContactList.add(contactItem);
			}
			else
			{
				// The removal happens after the break has ended the inner loop, so that loop's
				// iterator is never used again.
				addressList.remove(fbAddress);
				fbAddress.setPipelineContactNum((int) contactItem.getContactNumber());
				// The address link is saved and committed before the remote update, so it stays
				// stored even if the contact update then fails.
				getAddressLogic().saveAddress(fbAddress, fbAddress.getAccountFPO().getId());
				getTransactionRepository().commit();
				// update the contact with the FB address id
				final Contact contact = getContact(contactItem.getContactNumber());
				updateContact(contact, fbAddress.getId());
			}

		}
		return unlinkedContactList;
	}

	/**
	 * Sets the local address id on the contact and sends the whole contact in one update call.
	 * fbId must not be null, since unboxing it for the long cast would throw NullPointerException.
	 */
	private void updateContact(Contact contact, Integer fbId)
	{
		contact.setFishbowlId((long) fbId);
		final ContactUpdateRequest request = new ContactUpdateRequest();
		request.setContact(contact);
		try
		{
			final PipelineApiServiceStub stub = createRequestStub();
			stub.contactUpdate(request);
		}
		catch (RemoteException e)
		{
			throw getNiceException(e);
		}

	}

	/**
	 * Fetches one contact by number in a single remote call; the contact comes from the response
	 * as given.
	 */
	private Contact getContact(Long contactNumber)
	{
		Contact contact;
		final ContactGetRequest request = new ContactGetRequest();
		request.setContactNumber(contactNumber);

		ContactGetResponse response;
		try
		{
			final PipelineApiServiceStub stub = createRequestStub();
			response = stub.contactGet(request);
		}
		catch (RemoteException e)
		{
			throw getNiceException(e);
		}
		contact = response.getContact();
		return contact;
	}

	/**
	 * Asks only for the account's contacts that have no local id yet.
	 */
	private List<ContactListItem> getContactListForAccountNonLinked(Long accountNumber)
	{
		return getContactListForAccount(accountNumber, Boolean.FALSE);
	}

	/**
	 * Passing null for hasFbId leaves the link filter unset, so every contact on the account comes
	 * back. A response without a contact list becomes an empty list that callers can loop over.
	 */
	private List<ContactListItem> getContactListForAccount(Long accountNumber, Boolean hasFbId)
	{
		ContactListResponse response;
		final ContactListRequest request = new ContactListRequest();
		request.setAccountNumber(accountNumber);
		if (hasFbId != null)
		{
			request.setHasFishbowlId(hasFbId);
		}
		try
		{
			final PipelineApiServiceStub stub = createRequestStub();
			response = stub.contactList(request);
		}
		catch (RemoteException e)
		{
			throw getNiceException(e);
		}
		final ContactList contactList = response.getContactList();
		if (contactList == null)
		{
			return new ArrayList<ContactListItem>();
		}
		return contactList.getContactListItemList();
	}

	/**
	 * Logs the failure, then maps it. A message starting with AUTHENTICATION_FAIL becomes a login
	 * error without the message text. Anything else becomes a generic integration error that
	 * carries the message.
	 */
	private ExceptionMainFree getNiceException(RemoteException e)
	{
		LOGGER.log(Level.ERROR, e.getMessage(), e);
		final String message = e.getMessage();
		if (message.startsWith(AUTHENTICATION_FAIL))
		{
			return new ExceptionMainFree(CodeObjectConst.PIPELINE, CodeErrorConst.INTEGRATION_LOGIN_ERROR);
		}
		return new ExceptionMainFree(CodeObjectConst.PIPELINE, CodeErrorConst.INTEGRATION_GENERIC_ERROR, message);
	}

	/**
	 * Processes and uploads the fishbowl data into Pipeline
	 * 
	 * @param customer
	 * @return Pipeline Account Number
	 */
	private int createPipelineAccount(CustomerFPO customer)
	{
		final List<Address> addressList = getAddressRepository().findAllByAccountId(customer.getAccountId());
		final Account account = populateAccount(customer, addressList);
		final AccountAddRequest request = new AccountAddRequest();
		request.setAccount(account);
		AccountAddResponse response;
		try
		{
			final PipelineApiServiceStub stub = createRequestStub();
			response = stub.accountAdd(request);

		}
		catch (RemoteException e)
		{
			throw getNiceException(e);
		}
		final Long accountNumber = response.getAccount().getAccountNumber();
		customer.setPipelineAccountNum(accountNumber.intValue());
		customer = (CustomerFPO) getCustomerRepository().save(customer);
		getTransactionRepository().commit();
		// Runs after the customer commit, so the account link stays stored even if a contact add
		// fails.
		createLinkedContacts(addressList, accountNumber, customer.getAccountId());
		return customer.getPipelineAccountNum();
	}

	/**
	 * Makes one remote add per qualifying address and saves and commits each one right after. If a
	 * call fails partway, the addresses already handled keep their contact numbers, and the null
	 * check skips them on the next run.
	 */
	private void createLinkedContacts(List<Address> addressList, Long accountNumber, int fbAccountId)
	{
		for (final Address address : addressList)
		{
			// if there is still an address to process
			if ((address.getPipelineContactNum() == null) && !isAccountAddress(address))
			{
				final Contact contact = populateContact(address);
				contact.setAccountNumber(accountNumber);
				final ContactAddRequest request = new ContactAddRequest();
				request.setContact(contact);
				ContactAddResponse response;
				try
				{
					final PipelineApiServiceStub stub = createRequestStub();
					response = stub.contactAdd(request);
				}
				catch (RemoteException e)
				{
					throw getNiceException(e);
				}
				address.setPipelineContactNum(response.getContact().getContactNumber().intValue());
				getAddressLogic().saveAddress(address, fbAccountId);
				getTransactionRepository().commit();
			}
		}
	}

	/**
	 * True only for a default address of type main office, shipping or billing. These go into the
	 * account's own fields instead of becoming contacts. A default billing address gives true; a
	 * non-default shipping address gives false.
	 */
	private boolean isAccountAddress(Address address)
	{
		return address.isDefaultFlag()
				&& ((address.getType() == AddressTypeConst.MAIN_OFFICE)
						|| (address.getType() == AddressTypeConst.SHIPPING) || (address.getType() == AddressTypeConst.BILLING));
	}

	/**
	 * Processes and Pulls the pipeline data into Fishbowl
	 * @param id
	 */
	public void syncAccountPull(Long id)
	{
		Account account = getPipelineAccount(id);

		// we have an existing link / just need to update it
		if ((account.getFishbowlId() != null) && (account.getFishbowlId() > 0))
		{
			List<ContactListItem> contactList = getContactListForAccountNonLinked(account.getAccountNumber());
			// get the link
			CustomerFPO customer = getCustomerRepository().findById(account.getFishbowlId().intValue());
			// there is currently no link
			if (customer == null)
			{
				// Falls back to a lookup by the account name when the stored id no longer finds a
				// customer.
				customer = getCustomerRepository().findByName(account.getAccountName());
			}
			// there is no customer
			if (customer == null)
			{
				// createCustomer commits its own work, so this early return does not need the
				// final commit.
				customer = createCustomer(account);
				updateAccount(account, customer.getId());
				return;
			}
			// create contacts for the customer
			List<Address> addressList = getAddressRepository().findAllByAccountId(customer.getAccountId());
			addressList = getUnlinkedAddresses(addressList);
			// link old unlinked addresses
			contactList = linkContactsToAddresses(contactList, addressList);
			createLinkedAddresses(customer, contactList);
		}
		// scenario: there is no link - check for matching accountName
		else
		{
			CustomerFPO customer = getCustomerRepository().findByName(account.getAccountName());
			// Reached when the same-named customer is linked to a different remote account. For
			// example, if account 42 is named "Bakery" and the local "Bakery" is linked to 17, the
			// lookup tries "Bakery-1", "Bakery-2" and so on.
			if ((customer != null) && (customer.getPipelineAccountNum() > 0)
					&& (customer.getPipelineAccountNum() != account.getAccountNumber()))
			{
				customer = null;
				// this may not be our customer -- so rename the account
				final HashMap<String, Object> result = getBestCustomerName(account.getAccountName(), account.getAccountNumber());
				// Only the in-memory account name changes. updateAccount does not send the name,
				// but createCustomer uses it for the new customer's name.
				account.setAccountName((String) result.get(KEY_NAME));
				if (result.containsKey(KEY_CUSTOMER))
				{
					customer = (CustomerFPO) result.get(KEY_CUSTOMER);
				}
			}
			if (customer == null)
			{
				customer = createCustomer(account);
			}
			else
			{
				linkAccountToCustomer(account, customer);
			}
			updateAccount(account, customer.getId());
		}

		// commit current transaction
		getTransactionRepository().commit();
	}

	/**
	 * Returns the numbers of every remote account whose sync flag is set, or an empty list when
	 * the service returns no list.
	 */
	public List<Long> getAccountList()
	{
		final List<Long> accountNumList = new ArrayList<Long>();
		final AccountList accounts = getAccountList(null, null, null, null, Boolean.TRUE);
		if (accounts == null)
		{
			return accountNumList;
		}
		final List<AccountListItem> accountList = accounts.getAccountListItemList();
		for (final AccountListItem item : accountList)
		{
			accountNumList.add(item.getAccountNumber());
		}
		return accountNumList;
	}

	/**
	 * Stores the account number on the customer and saves it, then matches all of the account's
	 * contacts, linked or not, to the customer's unlinked addresses by name. The contacts left
	 * unmatched are not used here. The single commit at the end covers the customer save and the
	 * link saves.
	 */
	private void linkAccountToCustomer(Account account, CustomerFPO customer)
	{
		// link the customer to pipeline
		customer.setPipelineAccountNum(account.getAccountNumber().intValue());
		customer = (CustomerFPO) getCustomerRepository().save(customer);
		// find the contacts for the customer account
		final List<ContactListItem> contactList = getContactListForAccount(account.getAccountNumber(), null);
		List<Address> addressList = getAddressRepository().findAllByAccountId(customer.getAccountId());
		addressList = getUnlinkedAddresses(addressList);
		// link the addresses
		linkContactsToAddresses(contactList, addressList);
		getTransactionRepository().commit();
	}

	/**
	 * Creates a customer and its addresses from a remote account, then turns every contact on the
	 * account into a local address. Any exception, including an integration error from a remote
	 * call, is logged and thrown again as a database connection error.
	 */
	private CustomerFPO createCustomer(final Account account)
	{
		try
		{
			CustomerFPO customer = populateCustomer(account, new CustomerFPO());
			final List<Address> addressList = populateAddressList(account);
			// create the Account
			AccountFPO accountFPO = new AccountFPO();
			// The account row is saved first because the customer and all addresses are stored
			// against its generated id.
			accountFPO = (AccountFPO) getAccountRepository().save(accountFPO);
			final int accountID = accountFPO.getId();

			// save the customer
			customer.setAccountId(accountID);
			// Runs before the save, using the new account id.
			getCustomerModule().insureNumberIsUnique(customer, accountID);
			customer = (CustomerFPO) getCustomerRepository().save(customer);

			// get old addresses
			final List<Address> oldAddressList = getAddressRepository().findAllByAccountId(accountID);
			// delete unused addresses
			final List<Address> addressesToDelete = UtilRepository.getFBDataToDelete(oldAddressList, addressList);
			for (final Address address : addressesToDelete)
			{
				getAddressRepository().delete(address);
			}

			// save the addresses
			for (final Address address : addressList)
			{
				getAddressLogic().saveAddress(address, accountID);
			}

			// build the contact tie in links
			final List<ContactListItem> contactItemList = getContactListForAccount(account.getAccountNumber(), null);
			createLinkedAddresses(customer, contactItemList);

			// commit the transaction
			getTransactionRepository().commit();
			// process the deleted addresses
			getAddressLogic().listAddressDelete(addressesToDelete);
			return customer;
		}
		catch (final Exception e)
		{
			LOGGER.log(Level.ERROR, e.getMessage(), e);
			throw new ExceptionMainFree(CodeObjectConst.DATABASE, CodeErrorConst.DB_CONNECTION, e);
		}
	}

	/**
	 * For each contact: fetch it in full, turn it into a non-default main-office address that
	 * carries the contact number, and give it a name that does not clash. It then saves and
	 * commits the address and writes the address id back to the contact. The id sent is the one
	 * read from the address after saveAddress.
	 */
	private void createLinkedAddresses(CustomerFPO customer, List<ContactListItem> contactItemList)
	{
		for (final ContactListItem contactItem : contactItemList)
		{
			final Contact contact = getContact(contactItem.getContactNumber());
			final Address address = populateAddress(contact);
			final String bestName = getBestAddressName(customer.getAccountId(), address.getName());
			address.setName(bestName);
			getAddressLogic().saveAddress(address, customer.getAccountId());
			getTransactionRepository().commit();
			updateContact(contact, address.getId());
		}
	}

	/**
	 * Returns the name unchanged when no address on the account has it. It also returns the name
	 * unchanged when the address holding it has no contact link. Otherwise it adds suffixes until
	 * a name is free or held by an unlinked address. Example: "Ann Lee" and "Ann Lee-1" are both
	 * linked and "Ann Lee-2" is absent, so the result is "Ann Lee-2".
	 */
	private String getBestAddressName(int accountID, String name)
	{
		Address address = getAddressRepository().findByAccountIdAndName(accountID, name);
		if (address == null)
		{
			return name;
		}
		int count = 0;
		String addressName = name;
		while ((address != null) && (address.getPipelineContactNum() != null) && (address.getPipelineContactNum() > 0))
		{
			count++;
			addressName = name + "-" + count;
			address = getAddressRepository().findByAccountIdAndName(accountID, addressName);
		}
		return addressName;
	}

	/**
	 * Each null argument leaves its filter unset. The returned list may be null, and callers check
	 * for that.
	 */
	private AccountList getAccountList(String name, String status, Boolean active, Boolean hasFbId, Boolean sync)
	{
		final AccountListRequest requestList = new AccountListRequest();
		if (name != null)
		{
			requestList.setAccountName(name);
		}
		if (status != null)
		{
			requestList.setStatus(status);
		}
		if (active != null)
		{
			requestList.setActive(active);
		}
		if (hasFbId != null)
		{
			requestList.setHasFishbowlId(hasFbId);
		}
		if (sync != null)
		{
			requestList.setSync(sync);
		}
		AccountListResponse responseList;
		try
		{
			final PipelineApiServiceStub stub = createRequestStub();
			responseList = stub.accountList(requestList);
		}
		catch (RemoteException e)
		{
			throw getNiceException(e);
		}
		return responseList.getAccountList();
	}

	/**
	 * Never returns the bare name; suffixes start at "-1". The loop stops at the first name that
	 * is free, or held by a customer linked to this account, or held by an unlinked customer
	 * (number 0). Example: "Bakery-1" is linked to 17 and "Bakery-2" is unlinked, so the result is
	 * "Bakery-2" along with that customer.
	 */
	private HashMap<String, Object> getBestCustomerName(String accountName, Long pipelineAccountNum)
	{
		int count = 0;
		String lookupName;
		CustomerFPO customer;
		do
		{
			count++;
			lookupName = accountName + "-" + count;
			customer = getCustomerRepository().findByName(lookupName);

		}
		while (((customer != null) && (customer.getPipelineAccountNum() != pipelineAccountNum)) && (customer.getPipelineAccountNum() != 0));

		final HashMap<String, Object> results = new HashMap<String, Object>();
		results.put(KEY_NAME, lookupName);
		if (customer != null)
		{
			results.put(KEY_CUSTOMER, customer);
		}
		return results;
	}

	/**
	 * Fetches one remote account by number in a single call.
	 */
	private Account getPipelineAccount(Long accountNumber)
	{
		final AccountGetRequest requestGet = new AccountGetRequest();
		requestGet.setAccountNumber(accountNumber);
		AccountGetResponse responseGet;
		try
		{
			final PipelineApiServiceStub stub = createRequestStub();
			responseGet = stub.accountGet(requestGet);
		}
		catch (RemoteException e)
		{
			throw getNiceException(e);
		}
		return responseGet.getAccount();
	}

	/**
	 * Sends a new Account that carries only the number, the local customer id, opt-out, active and
	 * sync=true. Other fields of the given account, the name among them, are not part of the
	 * request.
	 */
	private void updateAccount(Account account, long customerId)
	{
		final AccountUpdateRequest requestUpdate = new AccountUpdateRequest();
		final Account accountUpdate = new Account();
		accountUpdate.setAccountNumber(account.getAccountNumber());
		accountUpdate.setFishbowlId(customerId);
		accountUpdate.setOptOut(account.getOptOut());
		accountUpdate.setActive(account.getActive());
		accountUpdate.setSync(Boolean.TRUE);
		requestUpdate.setAccount(accountUpdate);
		try
		{
			final PipelineApiServiceStub stub = createRequestStub();
			stub.accountUpdate(requestUpdate);
		}
		catch (RemoteException e)
		{
			throw getNiceException(e);
		}
	}

	/**
	 * Builds default local addresses from the account. With only a bill-to address it gives
	 * billing and main office, both from bill-to. With only ship-to it gives shipping and main
	 * office from ship-to. With both it gives billing, main office from bill-to, and shipping.
	 * With neither it gives one empty main office. addressMain is set in every case, and only it
	 * gets the phone and email.
	 */
	protected List<Address> populateAddressList(Account account)
	{
		final ArrayList<Address> addressList = new ArrayList<Address>();
		final String attn = getAttn(account);
		Address addressMain = null;

		if (account.getBillToAddress() != null)
		{
			final Address addressBill = populateAddress(attn, account.getBillToAddress(), AddressTypeConst.BILLING);
			addressList.add(addressBill);
			addressMain = populateAddress(attn, account.getBillToAddress(), AddressTypeConst.MAIN_OFFICE);
			addressList.add(addressMain);
		}

		if (account.getShipToAddress() != null)
		{
			final Address addressShip = populateAddress(attn, account.getShipToAddress(), AddressTypeConst.SHIPPING);
			addressList.add(addressShip);

			// there is no address to bind to the main office
			if (account.getBillToAddress() == null)
			{
				addressMain = populateAddress(attn, account.getShipToAddress(), AddressTypeConst.MAIN_OFFICE);
				addressList.add(addressMain);
			}
		}

		// there is no ship address + bill address, need to force main address
		if ((account.getBillToAddress() == null) && (account.getShipToAddress() == null))
		{
			// create a new address
			addressMain = createEmptyMainAddress(attn);
			addressList.add(addressMain);
		}

		// populate the main addresses's info
		loadAddressInfo(addressMain, account);
		return addressList;
	}

	/**
	 * Replaces the main address's information list with up to two entries, phone and email,
	 * skipping either one when it is null or empty.
	 */
	private void loadAddressInfo(Address addressMain, Account account)
	{
		final List<AddressInformation> infoList = new ArrayList<AddressInformation>();
		populateAddressInfo(infoList, AddressInformationTypeConst.MAIN, account.getPhone());
		populateAddressInfo(infoList, AddressInformationTypeConst.EMAIL, account.getEmail());
		// add information
		addressMain.setAddressInformationList(infoList);
	}

	private Address createEmptyMainAddress(final String attn)
	{
		final Address addressMain = new Address();
		addressMain.setAttn(attn);
		addressMain.setName(AddressTypeConst.MAIN_OFFICE.getName());
		addressMain.setType(AddressTypeConst.MAIN_OFFICE);
		addressMain.setDefaultFlag(true);
		addressMain.setStreet(DEFAULT_STREET);
		return addressMain;
	}

	/**
	 * Each address is default and named after its type. State and country are looked up by the
	 * remote names.
	 */
	private Address populateAddress(final String attn, final com.dortevia.pipeline.Address pipelineAddress,
			final AddressTypeConst type)
	{
		final Address address = new Address();
		address.setAttn(attn);
		address.setName(type.getName());
		address.setType(type);
		address.setDefaultFlag(true);
		address.setStreet(getBestFbAddressStreet(pipelineAddress));
		address.setCity(pipelineAddress.getCity());
		address.setZip(pipelineAddress.getPostalCode());
		address.setState(getStateRepository().findByName(pipelineAddress.getState()));
		address.setCountry(getCountryRepository().findByName(pipelineAddress.getCountry()));
		return address;
	}

	/**
	 * Joins two street lines with a newline: "1 Main St" and "Suite 2" become "1 Main St\nSuite
	 * 2". With one line only that line is used, and with neither it is DEFAULT_STREET.
	 */
	private String getBestFbAddressStreet(com.dortevia.pipeline.Address pipelineAddress)
	{
		if (!Util.isEmpty(pipelineAddress.getStreet1()) && !Util.isEmpty(pipelineAddress.getStreet2()))
		{
			return pipelineAddress.getStreet1() + "\n" + pipelineAddress.getStreet2();
		}
		else if (!Util.isEmpty(pipelineAddress.getStreet1()))
		{
			return pipelineAddress.getStreet1();
		}
		else if (!Util.isEmpty(pipelineAddress.getStreet2()))
		{
			return pipelineAddress.getStreet2();
		}
		return DEFAULT_STREET;
	}

	/**
	 * First name "Ann" with last name "Lee" gives "Ann Lee". "Ann" alone gives "Ann " trimmed to
	 * "Ann". The account name is used only when the built text counts as empty under Util.isEmpty.
	 */
	protected String getAttn(Account account)
	{
		String attn = "";
		if (account.getFirstName() != null)
		{
			attn = account.getFirstName() + " ";
		}
		if (account.getLastName() != null)
		{
			attn += account.getLastName();
		}
		// first and last name do not exist -- just use the account name
		if (Util.isEmpty(attn))
		{
			attn = account.getAccountName();
		}
		return attn.trim();
	}

	/**
	 * Creates a new stub with its default endpoint on every call. The user name and the decrypted
	 * password are read fresh each time, so property changes apply to the next request. AxisFault
	 * is a RemoteException, so callers' catch blocks also cover a failure to build the stub.
	 */
	private PipelineApiServiceStub createRequestStub() throws AxisFault
	{
		final PipelineApiServiceStub stub = new PipelineApiServiceStub();
		final ServiceClient serviceClient = stub._getServiceClient();
		final SOAPHeaderBlock headSecurity = createSecurityHeader(getUserName(), getPassword());
		serviceClient.addHeader(headSecurity);
		return stub;
	}

	public String getUserName()
	{
		return System.getProperty(PROPERTY_PIPELINE_USERNAME);
	}

	private String getPassword()
	{
		final String password = System.getProperty(PROPERTY_PIPELINE_PASSWORD);
		return encryptor.decrypt(password);
	}

	/**
	 * Builds a WS-Security UsernameToken header, with the password as plain element text.
	 * mustUnderstand="1" tells the SOAP receiver to process the header or return a fault.
	 */
	private SOAPHeaderBlock createSecurityHeader(String userName, String password)
	{
		final OMFactory omFactory = OMAbstractFactory.getOMFactory();
		final OMNamespace nsWsse = omFactory
				.createOMNamespace(
						"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
						"wsse");
		final OMNamespace nsWsu = omFactory
				.createOMNamespace(
						"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd",
						"wsu");
		final OMNamespace nsSoapenv = omFactory.createOMNamespace("http://schemas.xmlsoap.org/soap/envelope/",
				"soapenv");

		final SOAPHeaderBlock headSecurity = OMAbstractFactory.getSOAP11Factory().createSOAPHeaderBlock("Security",
				nsWsse);
		final OMElement elementUser = omFactory.createOMElement("UsernameToken", nsWsse);

		elementUser.addAttribute("Id", "UsernameToken-1", nsWsu);

		final OMElement eUserName = omFactory.createOMElement("Username", nsWsse);
		eUserName.setText(userName);
		final OMElement ePassword = omFactory.createOMElement("Password", nsWsse);
		ePassword.setText(password);

		elementUser.addChild(eUserName);
		elementUser.addChild(ePassword);

		headSecurity.addChild(elementUser);
		headSecurity.addAttribute("mustUnderstand", "1", nsSoapenv);

		return headSecurity;
	}

	/**
	 * Copies name, number, alert (as note), URL and active flag from the account. New customers
	 * get fixed defaults: status ENTERED, payment terms id 1 and FREIGHT shipping terms.
	 */
	protected CustomerFPO populateCustomer(final Account account, CustomerFPO customer)
	{
		customer.setName(account.getAccountName());
		customer.setPipelineAccountNum(account.getAccountNumber().intValue());
		customer.setNote(account.getAlert());
		customer.setUrl(account.getUrl());
		customer.setActiveFlag(account.getActive());
		customer.setStatusId(CustomerStatusConst.ENTERED.getId());
		customer.setDefaultPaymentTermsId(1);
		customer.setDefaultShipTermsId(ShippingTermsConst.FREIGHT.getId());
		return customer;
	}

	/**
	 * The main office attn is split into first and last name only when it differs, ignoring case,
	 * from the customer name. The split is at the last space, so "Mary Ann Lee" gives "Mary Ann"
	 * and "Lee", and a name with no space becomes the first name only. Email and phone come from
	 * the main address's default entries.
	 */
	protected Account populateAccount(final CustomerFPO customer, final List<Address> addressList)
	{
		final Account account = new Account();
		account.setFishbowlId((long) customer.getId());
		account.setAccountName(customer.getName());
		account.setStatus(STATUS_CUSTOMER);
		final Address mainAddress = UtilAddress.getDefaultAddressesByType(addressList, AddressTypeConst.MAIN_OFFICE,
				AddressTypeConst.MAIN_OFFICE);
		final String customerName = mainAddress.getAttn();
		if (!customer.getName().equalsIgnoreCase(customerName))
		{
			// find first name / last name
			if ((customerName != null) && customerName.contains(" "))
			{
				final int index = customerName.lastIndexOf(' ');
				final String firstName = customerName.substring(0, index);
				final String lastName = customerName.substring(index + 1);
				account.setFirstName(firstName);
				account.setLastName(lastName);
			}
			else
			{
				account.setFirstName(customerName);
			}
		}
		account.setActive(customer.isActiveFlag());
		account.setSync(Boolean.TRUE);
		account.setUrl(customer.getUrl());
		account.setAlert(customer.getNote());
		final List<AddressInformation> infoList = mainAddress.getAddressInformationList();
		final AddressInformation infoEmail = UtilAddress.getDefaultAddressInformationByType(infoList,
				AddressInformationTypeConst.EMAIL);
		if (infoEmail != null)
		{
			account.setEmail(infoEmail.getData());
		}
		final AddressInformation infoPhone = UtilAddress.getDefaultAddressInformationByType(infoList,
				AddressInformationTypeConst.MAIN);
		if (infoPhone != null)
		{
			final Phone phone = new Phone();
			phone.setNumber(infoPhone.getData());
			account.setPhone(phone);
		}
		// add bill to address
		final Address billAddress = UtilAddress.getDefaultAddressesByType(addressList, AddressTypeConst.BILLING,
				AddressTypeConst.MAIN_OFFICE);
		account.setBillToAddress(populateAddress(billAddress));

		// add ship to address
		final Address shipAddress = UtilAddress.getDefaultAddressesByType(addressList, AddressTypeConst.SHIPPING,
				AddressTypeConst.MAIN_OFFICE);
		account.setShipToAddress(populateAddress(shipAddress));
		return account;
	}

	/**
	 * Splits the street at its last newline: "1 Main St\nSuite 2\nRear" gives street1 "1 Main
	 * St\nSuite 2" and street2 "Rear". State and country are set only when present.
	 */
	protected com.dortevia.pipeline.Address populateAddress(final Address fbAddress)
	{
		final com.dortevia.pipeline.Address pipelineAddress = new com.dortevia.pipeline.Address();
		final String street = fbAddress.getStreet();
		// more than one street -- put one of the streets in second street
		if ((street != null) && street.contains("\n"))
		{
			final String street1 = street.substring(0, street.lastIndexOf("\n"));
			final String street2 = street.substring(street.lastIndexOf("\n") + 1);
			pipelineAddress.setStreet1(street1);
			pipelineAddress.setStreet2(street2);
		}
		else
		{
			pipelineAddress.setStreet1(street);
		}
		pipelineAddress.setCity(fbAddress.getCity());

		final State state = fbAddress.getState();
		if (state != null)
		{
			pipelineAddress.setState(state.getName());
		}

		final Country country = fbAddress.getCountry();
		if (country != null)
		{
			pipelineAddress.setCountry(country.getName());
		}
		pipelineAddress.setPostalCode(fbAddress.getZip());
		return pipelineAddress;
	}

	/**
	 * Splits attn at its first space, so "Mary Ann Lee" gives "Mary" and "Ann Lee", the opposite
	 * of populateAccount. A single word fills both names. The street is split at its first
	 * newline. Only default information entries are copied, and a later default entry of the same
	 * type overwrites an earlier one.
	 */
	public Contact populateContact(final Address fbAddress)
	{
		final Contact contact = new Contact();
		contact.setFishbowlId((long) fbAddress.getId());
		final String attn = fbAddress.getAttn();
		if (attn.contains(" "))
		{
			final int index = attn.indexOf(" ");
			contact.setFirstName(attn.substring(0, index));
			contact.setLastName(attn.substring(index + 1, attn.length()));
		}
		else
		{
			contact.setFirstName(attn);
			contact.setLastName(attn);
		}
		final com.dortevia.pipeline.Address address = new com.dortevia.pipeline.Address();

		final String street = fbAddress.getStreet();
		if (street.contains("\n"))
		{
			final int index = street.indexOf("\n");
			address.setStreet1(street.substring(0, index));
			address.setStreet2(street.substring(index + 1, street.length()));
		}
		else
		{
			address.setStreet1(street);
		}

		address.setCity(fbAddress.getCity());
		if (fbAddress.getState() != null)
		{
			address.setState(fbAddress.getState().getName());
		}
		address.setPostalCode(fbAddress.getZip());
		if (fbAddress.getCountry() != null)
		{
			address.setCountry(fbAddress.getCountry().getName());
		}
		contact.setAddress(address);
		// get the information
		for (final AddressInformation info : fbAddress.getAddressInformationList())
		{
			if (!info.isDefaultFlag())
			{
				continue;
			}
			switch (info.getType())
			{
				case MAIN:
					contact.setPhone(new Phone(info.getData(), null));
					break;
				case EMAIL:
					contact.setEmail(info.getData());
					break;
				case MOBILE:
					contact.setMobilePhone(new Phone(info.getData(), null));
					break;
				case FAX:
					contact.setFax(new Phone(info.getData(), null));
					break;
				default:
					break;
			}
		}
		return contact;
	}

	/**
	 * The contact number must be present. attn and name are "first last", the same text
	 * linkContactsToAddresses compares. The address is a non-default main office, so
	 * isAccountAddress is false for it. A contact without an address gets DEFAULT_STREET.
	 */
	public Address populateAddress(final Contact contact)
	{
		final Address address = new Address();
		address.setPipelineContactNum(contact.getContactNumber().intValue());
		address.setAttn(contact.getFirstName() + " " + contact.getLastName());
		address.setType(AddressTypeConst.MAIN_OFFICE);
		address.setDefaultFlag(false);
		address.setName(contact.getFirstName() + " " + contact.getLastName());
		final com.dortevia.pipeline.Address pipeAddress = contact.getAddress();
		if (pipeAddress == null)
		{
			address.setStreet(DEFAULT_STREET);
		}
		else
		{
			address.setStreet(getBestFbAddressStreet(pipeAddress));
			address.setCity(pipeAddress.getCity());
			address.setState(getStateRepository().findByName(pipeAddress.getState()));
			address.setZip(pipeAddress.getPostalCode());
			address.setCountry(getCountryRepository().findByName(pipeAddress.getCountry()));
		}
		final List<AddressInformation> infoList = new ArrayList<AddressInformation>();
		populateAddressInfo(infoList, AddressInformationTypeConst.EMAIL, contact.getEmail());
		populateAddressInfo(infoList, AddressInformationTypeConst.MAIN, contact.getPhone());
		populateAddressInfo(infoList, AddressInformationTypeConst.MOBILE, contact.getMobilePhone());
		populateAddressInfo(infoList, AddressInformationTypeConst.FAX, contact.getFax());
		address.setAddressInformationList(infoList);
		return address;
	}

	/**
	 * Returns a new list of the addresses that have no contact number and are not account
	 * addresses; the given list is left unchanged.
	 */
	public List<Address> getUnlinkedAddresses(List<Address> addressList)
	{
		final List<Address> filteredAddressList = new ArrayList<Address>();
		for (final Address address : addressList)
		{
			if ((address.getPipelineContactNum() == null) && !isAccountAddress(address))
			{
				filteredAddressList.add(address);
			}
		}
		return filteredAddressList;
	}

	/**
	 * Uses data.toString(), so Phone values are stored as their string form. Adds a default entry
	 * named after its type, and skips data that is null or empty.
	 */
	private void populateAddressInfo(final List<AddressInformation> infoList,
			final AddressInformationTypeConst type, final Object data)
	{
		if ((data != null) && !Util.isEmpty(data.toString()))
		{
			final AddressInformation info = new AddressInformation();
			info.setDefaultFlag(true);
			info.setType(type);
			info.setData(data.toString());
			info.setName(type.getName());
			infoList.add(info);
		}
	}

}
