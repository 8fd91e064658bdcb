/*
 * Implements a JNDI naming context whose bindings live in a directory service reached through a
 * connection manager, with each context mapped to a directory below "/_MFContext". The public
 * constructor reads the environment, obtains a manager and checks that the context directory
 * exists; child contexts are built from a parent and share its manager and environment. Every
 * operation puts a leading "/" on the name and appends it to m_fullCtxName to form a full path.
 * Objects are stored as "SerializedObject" elements (serialized bytes) or "ReferenceObject"
 * elements (reference fields), and lookup and listing turn them back into objects. Each context
 * holds one reference on the manager, which close gives back once.
 */
package com.bradetec.jndi.mfcontext;

import com.bradetec.mf.comm.jms.ConnectorClient;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mx.jndi.MFNameParser;
import com.bradetec.mx.jndi.ObjHelper;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.Binding;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;

public class MFContext implements Context{
    /**
     * Singleton parser used to turn Name objects into strings and full path strings back into
     * Names for the naming-manager calls.
     */
    private MFNameParser m_parser = MFNameParser.getInstance();
    /**
     * Children get the same table reference as their parent, so every context in one tree sees one
     * environment.
     */
    Hashtable m_env;
    /**
     * Last path component of this context, or the root name passed to the public constructor.
     */
    String m_ctxName;
    /**
     * Absolute directory path of this context, starting with "/_MFContext"; every relative name is
     * appended to it.
     */
    String m_fullCtxName;
    /**
     * Shared by a parent and all contexts created from it; set to null by close.
     */
    private MFConnectionManager m_connMng = null;

    
    /**
     * Idle timeout in milliseconds used when IDLE_TIMEOUT is absent: 5 * 60 * 1000 = 300000.
     */
    private static final long MF_DEFAULT_IDLETIMEOUT = 5 * 60 * 1000;//5 minutes
    /**
     * Lower bound for the idle timeout; getIdleTimeout raises any smaller value to 60000 ms.
     */
    private static final long MF_MINIMUM_IDLETIMEOUT = 60 * 1000;//1 minute
    /**
     * Domain passed to the connection manager when the DOMAIN property is not set.
     */
    private static final String MF_DEFAULTDOMAINNAME = "Domain1";
    
    /**
     * Class name reported for subdirectories when listing, since they are returned as contexts.
     */
    private static final String CONTEXT_CLASSNAME = Context.class.getName();
    
    //The following properties are defined to provide application control over specific connection descriptions 
    public static final String DOMAIN		= "com.bradetec.jndi.mfcontext.domain";
    /**
     * Node name passed to the connection manager alongside the provider node.
     */
    public static final String NODE			= "com.bradetec.jndi.mfcontext.node";
    public static final String SECONDARY_PROVIDER_URL = "com.bradetec.jndi.mfcontext.secondaryProviderURL";		
    public static final String SECONDARY_NODE 		= "com.bradetec.jndi.mfcontext.secondaryNode";
    /**
     * Value is a millisecond count as a string, parsed and clamped by getIdleTimeout.
     */
    public static final String IDLE_TIMEOUT  = "com.bradetec.jndi.mfcontext.idleTimeout";
    public static final String CONNECT_TIMEOUT  = "com.bradetec.jndi.mfcontext.connectTimeout";
    /**
     * Negative values are replaced by "0", as is an absent value.
     */
    public static final String SOCKET_CONNECT_TIMEOUT  = "com.bradetec.jndi.mfcontext.socketConnectTimeout";
    /**
     * Passed to the manager and also set directly on its connector once the manager exists.
     */
    public static final String REQUEST_TIMEOUT  = "com.bradetec.jndi.mfcontext.requestTimeout";
    public static final String TRY_BACKUP_ON_FAILURE  = "com.bradetec.jndi.mfcontext.tryBackupOnFailure";
    
    /**
     * An environment value of "true" enables verbose tracing; without it the system property of
     * the same name decides.
     */
    private static final String VERBOSE_TRACING  = "com.bradetec.jndi.mfcontext.verbose";
    /**
     * When true, underlying exceptions are kept as root causes of the NamingExceptions this class
     * throws.
     */
    private boolean m_verboseTracing = false;


    /**
     * Builds a child context from its parent and a relative name. For a parent at "/_MFContext/a"
     * and name "b", the full name becomes "/_MFContext/a/b" and m_ctxName "b". The manager
     * reference count is raised so each context can release its own reference in close.
     */
    MFContext(MFContext cxt, String name) {
        m_connMng = cxt.m_connMng;
        m_env     = cxt.m_env;
        // A value in the environment wins over the system property; Boolean parsing treats
        // anything other than a case-insensitive "true" as false.
        if(m_env.get(VERBOSE_TRACING)!= null){
            m_verboseTracing = new Boolean((String)m_env.get(VERBOSE_TRACING)).booleanValue();
		}else{
       		m_verboseTracing = Boolean.getBoolean(VERBOSE_TRACING);
		}
        if( !name.startsWith("/") ){
            name =  '/' + name;
        }
        m_fullCtxName = cxt.m_fullCtxName + name;
        
        // If the full name cannot be parsed, m_ctxName stays null and the child is still created.
        try{
            EntityName fname = new EntityName(m_fullCtxName);
            m_ctxName = fname.getBaseName();
        }catch(Exception e){}           
                
        // Balanced by the close call on this child context.
        m_connMng.incRefCount();
    }

    
    
    /**
     * Root constructor: gathers the connection settings from env, gets a manager for nodeName and
     * the credentials, applies the request timeout, then checks that the directory for ctxName
     * exists.
     */
    public MFContext(String nodeName, String ctxName, Hashtable env) throws NamingException {
        
        if(env.get(VERBOSE_TRACING)!= null){
            m_verboseTracing = new Boolean((String)env.get(VERBOSE_TRACING)).booleanValue();
		}else{
       		m_verboseTracing = Boolean.getBoolean(VERBOSE_TRACING);
		}
        
        String domain = (String)env.get(DOMAIN);
		if(domain == null){
			domain = MF_DEFAULTDOMAINNAME;
		}
        // getIdleTimeout turns null into the 300000 ms default and clamps small values to 60000
        // ms.
        long idleTimeout = getIdleTimeout((String)env.get(IDLE_TIMEOUT));
        String node = (String)env.get(NODE);
        String connectTimeout = (String)env.get(CONNECT_TIMEOUT);
        if(connectTimeout == null){
           // Connector default used when the caller gives no connect timeout.
           connectTimeout = Long.toString(ConnectorClient.CONNECT_TIMEOUT_DEFAULT);
        }

        String socketConnectTimeout = (String)env.get(SOCKET_CONNECT_TIMEOUT);
        if(socketConnectTimeout == null){
           socketConnectTimeout = Long.toString(0L);
        }else{
          // A non-numeric value makes the Long constructor throw NumberFormatException, which is
          // not turned into a NamingException.
          long stimeout = new Long(socketConnectTimeout).longValue();
          if(stimeout < 0){
             socketConnectTimeout = Long.toString(0L);
          }
        }         
        String requestTimeout = (String)env.get(REQUEST_TIMEOUT);

		
		// Principal and credentials come from the standard Context security properties; all
		// timeouts travel as strings.
		m_connMng = MFConnectionManager.getManager(nodeName, 
                            (String)env.get(Context.SECURITY_PRINCIPAL), 
                            (String)env.get(Context.SECURITY_CREDENTIALS), 
                            node,
                            domain,
							idleTimeout,
							connectTimeout, 
							socketConnectTimeout,
							requestTimeout);
							
        if(requestTimeout!=null){
            // The request timeout is parsed again as a long here; a non-numeric value fails with
            // NumberFormatException.
            m_connMng.getConnector().setRequestTimeout((new Long(requestTimeout)).longValue());
        }
		// Has to run after m_connMng is assigned, because init asks the manager for its connector
		// and connection.
		init(ctxName);
        // Keeps a shallow copy of env, so later changes the caller makes to its table do not reach
        // this context.
        m_env = (env == null) ? new Hashtable(11, 0.75f) : (Hashtable)env.clone();
        m_ctxName = ctxName;
    }
    
    /**
     * Maps the root name to its directory: "" gives "/_MFContext" and "apps" gives
     * "/_MFContext/apps". The existence check runs only when the manager has a connector; a
     * missing directory is reported as NoInitialContextException.
     */
    private void init(String name) throws NamingException {
        
		String ctxLoc = "/_MFContext" + ((name.length() == 0)?"":('/'+name)); 
        if(m_connMng.getConnector()!=null){
			if(checkExistanceofCtxDirectory(ctxLoc)){
				m_fullCtxName = ctxLoc;
			}else{
				throw new NoInitialContextException( name + " context doesn't exist"); 
			}	
        }
    }
	
	/**
	 * Examples: null gives 300000, "30000" is raised to 60000, and "600000" is kept as 600000.
	 */
	private long getIdleTimeout(String idleTimeout){
		if(idleTimeout == null){
			return MF_DEFAULT_IDLETIMEOUT;		
		}
		long longTimeout = (new Long(idleTimeout)).longValue();
		if( longTimeout < MF_MINIMUM_IDLETIMEOUT){
			return MF_MINIMUM_IDLETIMEOUT;
		}
		return longTimeout;
	}
    
	
	/**
	 * The root directory counts as present if listing it succeeds, and any failure becomes a
	 * NamingException. For other paths the parent is listed and the full names are compared; for
	 * example, "/_MFContext/apps" is searched among the directories of "/_MFContext".
	 */
	private boolean checkExistanceofCtxDirectory(String cxtLoc) throws NamingException{	
		if(cxtLoc.equals("/_MFContext")){
			try {
				m_connMng.getConnection().listDirectories(cxtLoc);
			}catch (Exception ex) {
				throwNamingException(ex);
			}
		return true;
		}	
		IDirIdentity[] dirs;
		try {	
            EntityName fnm = new EntityName(cxtLoc);
			dirs = m_connMng.getConnection().listDirectories(fnm.getParent());
			for(int i = 0; i < dirs.length; i++){
			   if(cxtLoc.equals(dirs[i].getName()))
				return true;
			}					 
		}catch (Exception ex) {
            throwNamingException(ex);
        }
		return false;
	}
	
	
    
    
	
    /**
     * A null name returns null and an empty name returns this context. Otherwise every entry of
     * the parent directory is listed and matched by full name. A directory becomes a child
     * context; an element is deserialized or resolved as a reference. For the context
     * "/_MFContext" and name "x/y", the listing is of "/_MFContext/x" and the match is against
     * "/_MFContext/x/y".
     */
    public final Object lookup(String name) throws NamingException, NameNotFoundException {
        Object bObj = null;
        String lookAtDir = null;
		if(name ==null){
			return null;
		}
		if(name.length() == 0){
			return this;
		}
        if(!name.startsWith("/")){
            name = '/'+name;
        }
        try{
            EntityName fnm = new EntityName(name);
            lookAtDir = fnm.getParent();
            String fullName = m_fullCtxName + name;
            boolean isBinded = false;
            IIdentity[] idt  = m_connMng.getConnection().listAll(m_fullCtxName + lookAtDir);
            for(int i = 0; i < idt.length; i++){
                if(fullName.equals(idt[i].getName())){
                    isBinded = true;
                    if(idt[i] instanceof IDirIdentity ){
                        // The new child holds its own manager reference, so the caller has to
                        // close it as well.
                        bObj = new MFContext(this, name);
                    }else{
                        // The identity listing gives only the name and kind, so the element is
                        // fetched in full to read its type and attributes.
                        IDirElement elt = m_connMng.getConnection().getElement(fullName, false);
                        String typename = elt.getIdentity().getType();
                            
                        if(typename.equals("SerializedObject")){                                
                            bObj = ObjHelper.deserializeObject((byte[])elt.getAttributes().getAttribute("data"));
                        }else if(typename.equals("ReferenceObject")){                        
                            bObj = getBindedRefObject(elt, fullName);
                        }
                    }   
                }
            }          
            // NameNotFoundException is thrown inside the try, so it passes through
            // throwNamingException like any other failure.
            if(!isBinded)
                throw new NameNotFoundException(name+" not found in the specified context");
            
        }catch(Exception ex){
            throwNamingException(ex);
        }
        return bObj;
	}



	public final Object lookup(Name name) throws NamingException,  NameNotFoundException {   
        return lookup(m_parser.convertToString(name));
	}

	/**
	 * Static conversion that needs no context. Reference elements come back as plain Reference
	 * objects and are not passed through object factories, unlike in getBindedRefObject.
	 */
	public static Object elementToReference(IElement elt) throws NamingException {
		Object boundObj = null;
		String typename = elt.getIdentity().getType();
        if(typename.equals("SerializedObject")){
            boundObj = ObjHelper.deserializeObject((byte[])elt.getAttributes().getAttribute("data"));
        }else if(typename.equals("ReferenceObject")){
            boundObj = ObjHelper.convertElementToRef(elt, false);
        }else{
            throw new NameNotFoundException(elt.getIdentity().getName()+
                                    " is not of a ReferenceObject or a SerializedObject types");
        }
        return boundObj;
	}
    
    /**
     * Rebuilds the stored Reference and hands it to NamingManager.getObjectInstance with this
     * context and environment, so a registered object factory can produce the real object. Under
     * the standard JNDI behaviour the Reference itself is returned when no factory applies.
     */
    private Object getBindedRefObject(IDirElement elt, String fullname) throws NamingException {
        Object boundObj = null;
        try{
            Reference refObj = ObjHelper.convertElementToRef(elt, m_verboseTracing); 
			boundObj = NamingManager.getObjectInstance(refObj, m_parser.parse(fullname), this, m_env);
        }catch(Exception ex){
        	throwNamingException(ex);
        }	
        return boundObj;
    }
	
    
    
    /**
     * Rejects a null or empty Name before converting it to the string form used by the string
     * overload.
     */
    public final void bind(Name name, Object obj) throws NamingException, NameAlreadyBoundException  {
        if(name==null || name.toString().length()==0 ) 
            throw new InvalidNameException("Cannot bind empty name");
        else{
			bind(m_parser.convertToString(name), obj);
		}
    }


    /**
     * State factories may first replace obj through NamingManager.getStateToBind. The Reference
     * and Referenceable test comes before the Serializable test because javax.naming.Reference is
     * itself Serializable and would otherwise be stored as bytes.
     */
    public final void bind(String name , Object obj) throws NamingException, NameAlreadyBoundException {
        if(name.length()==0 ) 
            throw new InvalidNameException("Cannot bind empty name");
		if(obj ==null ) 
            throw new NamingException("Object can't be null");	
		if(!name.startsWith("/")){
            name = '/'+name;
        }
        try{
			Object obj2Bind = NamingManager.getStateToBind(obj, m_parser.parse(m_fullCtxName+name), this, m_env);
			IDirElement element = null;
			if(obj2Bind instanceof  Referenceable || obj2Bind instanceof Reference)
				element = bindReferenceable(m_fullCtxName + name, obj2Bind, m_verboseTracing);
			else if (obj2Bind instanceof Serializable)
				element = bindSerializable(m_fullCtxName + name, obj2Bind, m_verboseTracing);
			else 
				throw new OperationNotSupportedException("Can only bind Serializable, References or Referenceable objects");
            // doneUpdate finalizes the new element before it is written to the directory.
            m_connMng.getConnection().setElement(element.doneUpdate(),null);
        }catch(VersionOutofSyncException vosex){
            // A VersionOutofSyncException from setElement is reported as the name already being
            // bound, with the cause attached only under verbose tracing.
            NamingException ne = new NameAlreadyBoundException(name);
            if(m_verboseTracing){
                ne.setRootCause(vosex);
            }
            throw ne;
        }catch(Exception ex){
            throwNamingException(ex);
        }		
    }


	
    /**
     * Converts an object to a directory element using the same rules as bind, without a context or
     * state factories; a NamingException is rewrapped as DirectoryServiceException carrying its
     * text.
     */
    public static IDirElement objectToElement(Object obj) throws DirectoryServiceException{
		if(obj == null){
			throw new DirectoryServiceException("The Object can't be null");
		}
		try{
			IDirElement element = null;
			if(obj instanceof  Referenceable || obj instanceof Reference)
				element = bindReferenceable("/NoNameIsNeeded", obj, false);
			else if (obj instanceof Serializable)
				element = bindSerializable("/NoNameIsNeeded", obj, false); 
			else 
				throw new DirectoryServiceException("Can only bind Serializable, References or Referenceable objects");
			return element;
        }catch(NamingException jme){
            throw new DirectoryServiceException(jme.toString());
        }
		
	}

    
	/**
	 * Creates a "SerializedObject" element, version "1.0". "data" holds the serialized bytes and
	 * "classname" holds the runtime class name that listings report.
	 */
	private static IDirElement bindSerializable(String fullname, Object obj, boolean verboseTracing) throws NamingException {
		IDirElement element = null;
		IAttributeSet attrSet;
		try{
			element = ElementFactory.createElement(fullname, "SerializedObject","1.0");
			attrSet  = element.getAttributes();
			attrSet.setBytesAttribute    ("data", ObjHelper.serializeObject(obj));
			attrSet.setStringAttribute    ("classname", obj.getClass().getName());
        }catch(Exception ex){
            ObjHelper.throwNamingException(ex, verboseTracing);
		}
		return element;
	}

    /**
     * Creates a "ReferenceObject" element from a Reference or a Referenceable's reference. The
     * class name is required; the factory class and its location are stored only when present.
     * Addresses are kept in the "RefAdresses" list in reference order, one attribute set per
     * address keyed by the address type.
     */
    private static IDirElement bindReferenceable(String fullname, Object obj, boolean verboseTracing) throws NamingException {
        IDirElement element = null;
        IAttributeSet attrSet;
        String refClassName, refFactoryClassName, refFactoryLocation;
        RefAddr refAddr;
        Reference boundObj = null;
        if(obj instanceof Referenceable){
          boundObj =  ((Referenceable)obj).getReference();
        }else if (obj instanceof Reference){
          boundObj = (Reference)obj;
        }

        try{
            element = ElementFactory.createElement(fullname, "ReferenceObject","1.0");
            attrSet  = element.getAttributes();
            
            if( (refClassName = boundObj.getClassName()) != null ){
                attrSet.setStringAttribute("classname" , refClassName);
            }else{
                throw new NamingException("Reference has no class name");
            }
			if( (refFactoryClassName = boundObj.getFactoryClassName()) != null ){
				attrSet.setStringAttribute("factoryclassname", refFactoryClassName);
			}
			if( (refFactoryLocation = boundObj.getFactoryClassLocation()) != null ){
				attrSet.setStringAttribute("factorylocation", refFactoryLocation);
			}
			// A reference with no addresses produces no "RefAdresses" list at all.
			int size = boundObj.size();
			if(size > 0){
				IAttributeList refAddresses = attrSet.createAttributeList("RefAdresses");
				for(int i=0; i < size; i++){
					refAddr = boundObj.get(i);
					String addrType = refAddr.getType();
					Object addr = refAddr.getContent();
					IAttributeSet tempSet = refAddresses.addNewAttributeSetItem();
					if(refAddr instanceof StringRefAddr){
						// Null string content is stored as "". Any other RefAddr content is cast
						// to byte[], so content of another type fails with ClassCastException,
						// which is turned into a NamingException.
						tempSet.setStringAttribute(addrType, (addr!=null)?(String)addr:"");
					}else                              
						tempSet.setBytesAttribute(addrType, (byte[])addr);
						
				}
			}                
        }catch(Exception ex){
        	ObjHelper.throwNamingException(ex, verboseTracing);
        }
		return element;
    }

    /**
     * Loops until the element can be read. If it is absent, a plain bind is tried; if a concurrent
     * bind wins and NameAlreadyBoundException is raised, the loop reads again and updates that
     * element. The new object must match the stored type, so a Serializable cannot replace a
     * Reference and the other way round.
     */
    public final void rebind(String name , Object obj) throws NamingException, NameNotFoundException{
        if(name == null || name.length()==0)
            throw new NamingException("Cannot rebind an empty name");
        if(obj == null ) 
            throw new NamingException("Object can't be null");	
        
		if(!name.startsWith("/")){
            name = '/'+name;
        }
        try{
	      	IDirElement element = null; 
			while(element == null){
				element = m_connMng.getConnection().getElement(m_fullCtxName + name, true);
				if(element == null)
				{
				try{
					bind(name , obj);
					return;
				}catch(NameAlreadyBoundException e){
						//if it was already being bound, wait for the element to be actually bound and then go ahead and rebind
				}
				}			
			}
			String typename = element.getIdentity().getType();
            IAttributeSet attrSet;
        
			// The element's existing attribute set is changed in place, so its identity and type
			// stay the same.
			if(typename.equals("SerializedObject")){
                if(obj instanceof Serializable)
                {
                    attrSet  = element.getAttributes();
                
                    attrSet.setBytesAttribute    ("data", ObjHelper.serializeObject(obj));
                    attrSet.setStringAttribute    ("classname", obj.getClass().getName());
                }else{
                    throw new NamingException("Can't rebind object of a different type. Object must be a Serializable.");
                }
            }else if(typename.equals("ReferenceObject")){
                if(obj instanceof Reference || obj instanceof Referenceable){
                    rebindReferenceable(element.getAttributes(), obj);
                }else{
                    throw new NamingException("Can't rebind object of a diffrent type. Object must be a Referenceable/Reference.");        
                }
            }
            // Writes the changed element back through the same path as bind.
            m_connMng.getConnection().setElement(element.doneUpdate(),null);
        }catch(Exception ex){
         	throwNamingException(ex);
		}
    }


  	/**
  	 * Rejects a null or empty Name, then delegates to the string overload.
  	 */
  	public final void rebind(Name name, Object obj) throws NamingException{
       	if(name==null || name.size() == 0 ) 
       		throw new NamingException("Cannot unbind empty name");
       	else{
       		rebind(m_parser.convertToString(name), obj);
		}
  	}


    /**
     * Overwrites the reference fields in an existing attribute set. Factory fields that are absent
     * in the new reference are not set, so earlier values stay.
     */
    private void rebindReferenceable(IAttributeSet attrSet, Object obj) throws NamingException {
		String refClassName, refFactoryClassName, refFactoryLocation;
        Reference boundObj = null;
        RefAddr refAddr;
        if(obj instanceof Referenceable){
          boundObj =  ((Referenceable)obj).getReference();
        }else if (obj instanceof Reference){
          boundObj = (Reference)obj;
        }

        try{
            if( (refClassName = boundObj.getClassName()) != null ){
                attrSet.setStringAttribute("classname" , refClassName);
            }else{
                throw new NamingException("Reference has no class name");
            }
		    if( (refFactoryClassName = boundObj.getFactoryClassName()) != null ){
			attrSet.setStringAttribute("factoryclassname", refFactoryClassName);
		}
		if( (refFactoryLocation = boundObj.getFactoryClassLocation()) != null ){
			attrSet.setStringAttribute("factorylocation", refFactoryLocation);
		}
		int size = boundObj.size();
		IAttributeList refAddresses = (IAttributeList)attrSet.getAttribute("RefAdresses");
		if(refAddresses == null){
			refAddresses = attrSet.createAttributeList("RefAdresses");			
		}else{
			// Deleting index 0 count times empties the list, because each deletion shifts the
			// remaining items down. With three items, the items at 0, 1 and 2 are removed in that
			// order.
			int count = refAddresses.getCount();
			for(int i = 0; i < count; i++)
				refAddresses.deleteAttributeItem(0);	
		}		
			if(size > 0){
				for(int i=0; i < size; i++){
					refAddr = boundObj.get(i);
					String addrType = refAddr.getType();
					Object addr = refAddr.getContent();
				
					IAttributeSet tempSet = refAddresses.addNewAttributeSetItem();
					if(refAddr instanceof StringRefAddr){
						tempSet.setStringAttribute(addrType, (addr!=null)?(String)addr:"");
					}else                              
						tempSet.setBytesAttribute(addrType, (byte[])addr);
						
				}
			}                
        }catch(Exception ex){
        	throwNamingException(ex);
        }
    }
    
    /**
     * Deletes the element at the full path; errors from the directory service become
     * NamingExceptions.
     */
    public final void  unbind(String name)  throws NamingException {
        if(name==null || name.length()==0 ) 
            throw new NamingException("Cannot unbind empty name");
            
        if(!name.startsWith("/")){
            name = '/'+name;
        }
        try{
			m_connMng.getConnection().deleteElement(m_fullCtxName + name,null);
        }catch (Exception ex) {
        	throwNamingException(ex);
        }
    }
    


	/**
	 * Rejects a null or empty Name, then delegates to the string overload.
	 */
	public final void  unbind(Name name) throws NamingException {
		if(name==null || name.toString().length() == 0 ) 
		 	throw new NamingException("Cannot unbind empty name");
		else{
			unbind(m_parser.convertToString(name));
		}
	}
    

	/**
	 * Rebuilds the old object, binds it under the new name, and only then deletes the old element.
	 * If the new name is taken, bind fails and the old binding stays. References are rebuilt
	 * without object factories, so the same Reference data is stored again.
	 */
	public final void  rename(String oldName, String newName)  throws NamingException{
		if(oldName.length()==0 || newName.length()==0)  
            throw new InvalidNameException("Cannot rename empty name"); 
        if(!oldName.startsWith("/")){
            oldName = '/'+oldName;
        }
        if(!newName.startsWith("/")){
            newName = '/'+newName;
        }
        Object boundObj = null;
        try{				
            IDirElement elt = m_connMng.getConnection().getElement(m_fullCtxName + oldName, false);
            String typename = elt.getIdentity().getType(); 
            if(typename.equals("SerializedObject")){
                boundObj = ObjHelper.deserializeObject((byte[])elt.getAttributes().getAttribute("data"));
            }else if(typename.equals("ReferenceObject")){                        
                boundObj = ObjHelper.convertElementToRef(elt, m_verboseTracing);
            }
            bind(newName, boundObj);
            m_connMng.getConnection().deleteElement(m_fullCtxName + oldName,null);
        }catch(Exception ex){
			throwNamingException(ex);
		}
	} 


    /**
     * Only null names are rejected here; empty names are caught by the string overload.
     */
    public final void  rename(Name oldName, Name newName) throws NamingException{
       	if(oldName==null || newName == null) 
       		throw new InvalidNameException("Cannot rename empty name");
       	else{
       		rename(m_parser.convertToString(oldName), m_parser.convertToString(newName));
		}
	} 


	 
    /**
     * An empty name lists this context itself. Directories and elements are read from the service
     * up front, and both arrays go into an enumeration of NameClassPair entries.
     */
    public final NamingEnumeration list(String name) throws NamingException {
    	String dirName;
		if(name.length() == 0){
			dirName = m_fullCtxName;
		}else{
    	    if(!name.startsWith("/")){
        	    name = '/'+name;
    	    }
        	dirName = m_fullCtxName + name;
		}
    	IDirIdentity[] dirs = null;
		IDirElement[] elts = null;
    	try {
			dirs = m_connMng.getConnection().getAllDirectories(dirName);	
			elts = m_connMng.getConnection().getAllElements(dirName, false);
    	}catch (Exception ex) {
			throwNamingException(ex);
        }
       	return new BindingEnumeration(dirs, elts);

	}


    /**
     * Uses Name.toString rather than the parser to form the string name.
     */
    public final NamingEnumeration list(Name name) throws NamingException {
    	if(name ==null)
			throw new InvalidNameException("Name object cannot be null");
        else
		 return list(name.toString());
	}

	/**
	 * Snapshot enumeration filled when it is constructed, so later directory changes are not seen.
	 * Entries sit in a HashSet, so their order is not defined.
	 */
	final class BindingEnumeration implements NamingEnumeration{
		HashSet set = new HashSet();
		Iterator m_iterator;

		BindingEnumeration(IDirIdentity[] dirs, IDirElement[] entries){
			init(dirs, entries);
			m_iterator = set.iterator();
		}

		public boolean hasMore() throws NamingException{
			return hasMoreElements();
		}
		public boolean hasMoreElements(){			
			return m_iterator.hasNext();
		}
		public Object next() throws NamingException {
			return nextElement();
		}
		public Object nextElement(){
			return m_iterator.next();
		}
		/**
		 * Empties the snapshot; the enumeration is not meant to be read after this.
		 */
		public void close(){
			set.clear();
		}
		/**
		 * Directories are reported with the Context class name and elements with their stored
		 * "classname" attribute. Entries whose names fail to parse are skipped without error.
		 */
		private void init(IDirIdentity[] dirs, IDirElement[] entries){
			for(int i=0; i< dirs.length; i++){
				String fullname = dirs[i].getName();
				try{
					EntityName fname = new EntityName(fullname);
					NameClassPair ncp = new NameClassPair(fname.getBaseName(), CONTEXT_CLASSNAME);
					set.add(ncp);
				}catch(Exception ex){}
			}
		
			for(int i=0; i< entries.length; i++){
				String fullname = entries[i].getIdentity().getName();
				String classname = (String)entries[i].getAttributes().getAttribute("classname");
				try{
					EntityName fname = new EntityName(fullname);
					NameClassPair ncp = new NameClassPair(fname.getBaseName(), classname);
					set.add(ncp);
				}catch(Exception ex){}
				
			}				
		}
	}

    /**
     * Like BindingEnumeration, but each element is turned into its object while the enumeration is
     * built. Being an inner class, it can call the enclosing context's getBindedRefObject so
     * object factories apply.
     */
    final class ObjectBindingEnumeration implements NamingEnumeration{
    	HashSet set = new HashSet();
		Iterator m_iterator;

    	ObjectBindingEnumeration(IDirIdentity[] dirs, IDirElement[] entries){
			init(dirs, entries);
			m_iterator = set.iterator();
		}
    	public boolean hasMore() throws NamingException{
			return hasMoreElements();
		}
    	public boolean hasMoreElements(){			
			return m_iterator.hasNext();
    	}
    	public Object next() throws NamingException {
			return nextElement();
    	}
    	public Object nextElement(){
			return m_iterator.next();
    	}
    	public void close(){
			set.clear();
		}
    	/**
    	 * Subdirectories are added as NameClassPair entries carrying the Context class name,
    	 * without creating child context objects.
    	 */
    	private void init(IDirIdentity[] dirs, IDirElement[] entries){
			for(int i=0; i< dirs.length; i++){
					String fullname = dirs[i].getName();
					try{
						EntityName fname = new EntityName(fullname);		
						NameClassPair ncp = new NameClassPair(fname.getBaseName(), CONTEXT_CLASSNAME);
						set.add(ncp);
					}catch(Exception ex){}
			}
			
		for(int i=0; i< entries.length; i++){
			String fullname = entries[i].getIdentity().getName();
			String typename = entries[i].getIdentity().getType();
			IAttributeSet attrSet = entries[i].getAttributes();
			String classname = (String)attrSet.getAttribute("classname");
			Object obj = null;	

			// Any failure to deserialize, resolve or parse an element drops that element from the
			// results without error.
			try{
				if(typename.equals("SerializedObject"))
					obj = ObjHelper.deserializeObject((byte[])attrSet.getAttribute("data"));

				else if(typename.equals("ReferenceObject"))
					obj = getBindedRefObject(entries[i], fullname);
					// Elements of any other type still produce a Binding, with a null object.
					EntityName fname = new EntityName(fullname);
					Binding bind = new Binding(fname.getBaseName(), classname , obj);
					set.add(bind);
				}catch(Exception ex){}
		}
    	}
    }



	/**
	 * Reads the same directory snapshot as list and builds Binding entries through
	 * ObjectBindingEnumeration.
	 */
	public final NamingEnumeration listBindings(String name) throws NamingException {
		String dirName;
		if(name.length() == 0){
			dirName = m_fullCtxName;
		}else{
    	    if(!name.startsWith("/")){
        	    name = '/'+name;
    	    }
        	dirName = m_fullCtxName + name;
		}
    	IDirIdentity[] dirs = null;
		IDirElement[] elts = null;	
    	try {
			dirs = m_connMng.getConnection().getAllDirectories(dirName);	
			elts = m_connMng.getConnection().getAllElements(dirName, false);
    	}catch (Exception ex) {
			throwNamingException(ex);
        }
       	return new ObjectBindingEnumeration(dirs, elts);
     }


    /**
     * Null is rejected; otherwise the parser's string form of the name is used.
     */
    public final NamingEnumeration listBindings(Name name) throws NamingException {
		if(name == null)
			throw new InvalidNameException("Name object cannot be null");
		return listBindings(m_parser.convertToString(name));
    }


    /**
     * Deletes the subcontext directory only when it has no subdirectories and no elements, checked
     * in that order. Either case throws ContextNotEmptyException naming the full path.
     */
    public final void destroySubcontext(String name)  throws NamingException {
        if(name == null || name.length() ==0)
            throw new NamingException("Cannot destroy subcontext with an empty name");

        if(!name.startsWith("/")){
            name = '/'+name;
        }
        try{
            String nm = m_fullCtxName + name;
            IDirIdentity[] dirs = m_connMng.getConnection().listDirectories(nm);
            
            if(dirs.length > 0)
                throw new ContextNotEmptyException(nm);

            IDirElement[] elts = m_connMng.getConnection().getAllElements(nm, false);
            if(elts.length > 0)
				throw new ContextNotEmptyException(nm);
			m_connMng.getConnection().deleteDirectory(nm); 
		}catch (Exception ex) {
			throwNamingException(ex);
        }
    }


    /**
     * Rejects a null or empty Name, then delegates to the string overload.
     */
    public final void destroySubcontext(Name name) throws NamingException {
        if(name == null || name.toString().length() ==0)
            throw new NamingException("Cannot destroy subcontext with an empty name");
        else
            destroySubcontext(m_parser.convertToString(name));
	}


    /**
     * Rejects a null or empty Name, then delegates to the string overload.
     */
    public final Context createSubcontext(Name name) throws NamingException, NameAlreadyBoundException, CommunicationException {
     	if(name == null || name.toString().length()==0 ) 
            throw new NamingException("Cannot create subcontext with an empty name");
    	return createSubcontext(m_parser.convertToString(name));
    }


    /**
     * The parent path is the full name cut at its last "/": "/_MFContext/a/b" gives
     * "/_MFContext/a". The name is refused if a directory or an element already exists there. The
     * returned child shares this context's manager and must be closed.
     */
    public final Context createSubcontext(String name)  throws NamingException, NameAlreadyBoundException, CommunicationException {
    	Context ctx = null;
	    if(!name.startsWith("/")){
            name = '/'+name;
        }
		IDirIdentity[] dirs = null;
		try{
			String nm = m_fullCtxName + name;
			String parentDir = nm.substring(0,nm.lastIndexOf('/'));
			dirs = m_connMng.getConnection().listDirectories(parentDir);
			
			for(int i=0; i < dirs.length; i++)
				if(dirs[i].getName().equals(nm))
					throw new NameAlreadyBoundException(nm);
			IDirElement element = m_connMng.getConnection().getElement(nm, false);
			if(element != null)	{
				throw new NameAlreadyBoundException(nm);
			}
			m_connMng.getConnection().createDirectory(nm);
			ctx = new MFContext(this, name);
    	} catch (Exception ex) {
			throwNamingException(ex);
		}
        return ctx;
    }


	/**
	 * Links get no special handling; this behaves exactly like lookup.
	 */
	public final Object lookupLink(String name) throws NamingException {
		return lookup(name);
	}


	public final Object lookupLink(Name name) throws NamingException {
		return lookupLink(m_parser.convertToString(name));
	}


    //Doesn't return a context specific name parser
    public final NameParser getNameParser(String name) throws NamingException {
    	// The same singleton parser is returned for every name.
    	return m_parser;
	}


	public final NameParser getNameParser(Name name) throws NamingException {
    	return m_parser;
	}


	/**
	 * Both strings must be non-empty; they are parsed and combined as prefix components followed
	 * by name components.
	 */
	public final String composeName(String name, String prefix) throws NamingException {
    	if(name.length() != 0 && prefix.length() != 0)
			return composeName(m_parser.parse(name),m_parser.parse(prefix)).toString();
	else
	 throw new NamingException("Names can't be empty");
	}


   	/**
   	 * The prefix is cloned, so the caller's Name is left unchanged.
   	 */
   	public final Name composeName(Name name, Name prefix) throws NamingException {
    	if(name == null || prefix == null )
			throw new NamingException("Names can't be empty");
    	else {
			Name compName = (Name)prefix.clone();
			compName.addAll(name);
			return compName;
    	}
   	}


	/**
	 * The environment is fixed once the context is built; changes are always refused.
	 */
	public final Object addToEnvironment(String propName, Object propVal) throws OperationNotSupportedException{
		throw new OperationNotSupportedException("addToEnvironment");
	}


	/**
	 * Removal is refused in the same way as addition.
	 */
	public final Object removeFromEnvironment(String propName) throws OperationNotSupportedException {
		throw new OperationNotSupportedException("addToEnvironment");
	}


	/**
	 * Returns the live table rather than a copy, so changes to it are seen by this context and
	 * every context sharing it.
	 */
	public final Hashtable getEnvironment() throws NamingException {
		if(m_env == null)
			return new Hashtable();
		else
			return m_env;
	}


    //Strips the leading "/_MFContext/" from the full context name
	public  String getNameInNamespace() throws NamingException {
        // Example: "/_MFContext/a/b" skips "_MFContext".length() + 2 = 12 characters and yields
        // "a/b".
        if(m_fullCtxName.equals("/_MFContext")){
            return"";
        }else{        
            return m_fullCtxName.substring( ("_MFContext").length() + 2 );
        }
    }
 
    
    /**
     * Releases this context's manager reference once. Setting the field to null makes any later
     * call, such as the one from finalize, do nothing.
     */
    public synchronized void close() throws NamingException{
        if(m_connMng!=null){
            m_connMng.close();
            m_connMng = null;
        }
    }

    /**
     * Gives the manager reference back if the context was never closed; errors are ignored.
     */
    protected void finalize(){
        try{
            close();
        }catch(NamingException nex){
            //ignore
        }
    }

	/**
	 * Wraps any failure through ObjHelper, attaching the cause according to this context's verbose
	 * setting.
	 */
	private void throwNamingException(Exception nex) throws NamingException {
	    ObjHelper.throwNamingException(nex, m_verboseTracing);
	}



}
