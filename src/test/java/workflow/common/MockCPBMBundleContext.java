/*
 * Keeps an in-memory OSGi service registry for tests. registerService files each reference under
 * its class name, maps the reference to its service object and, when properties are given, indexes
 * the reference by its "beanName" property. getServiceReferences looks up by class name, or by
 * bean name parsed from the filter when no class is given. getService turns a reference back into
 * its object, so services must be registered before they are looked up.
 */
package workflow.common;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.springframework.osgi.mock.MockBundleContext;
import org.springframework.osgi.mock.MockServiceReference;
import org.springframework.osgi.mock.MockServiceRegistration;

/**
 * This is a special implementation of MockBundleContext that stores the registry entry together with the 
 * bean Name inside hash Map
 */
public class MockCPBMBundleContext extends MockBundleContext {
    /**
     * Class name to references in registration order; registering the same class again appends to
     * its list.
     */
    Map<String,List<ServiceReference<?>>> registry=new HashMap<String,List<ServiceReference<?>>>();
    Map<ServiceReference<?>,Object> serviceRefMap=new HashMap<ServiceReference<?>,Object>();
    Map<String,Object> beanServiceMap=new HashMap<String,Object>();

    public ServiceReference<?>[] getServiceReferences(String clazz, String filter) throws InvalidSyntaxException {
        // An unregistered class yields null, not an empty array.
        if(StringUtils.isNotBlank(clazz)) return registry.get(clazz)==null?null:registry.get(clazz).toArray(new MockServiceReference[0]);
        // The split treats each of '(', '=' and ')' as a separator, so "(beanName=foo)" gives
        // ["beanName", "foo"] and fltrs[1] is the bean name; an unknown name gives a one-element
        // array holding null.
        String[] fltrs=StringUtils.split(filter,"(=)");
        MockServiceReference[] mrs = new MockServiceReference[1];
        mrs[0] = (MockServiceReference) beanServiceMap.get(fltrs[1]);
        return mrs;
    }

    public Object getService(ServiceReference reference) {
        return serviceRefMap.get(reference);
    }

    @Override
    @SuppressWarnings("unchecked")
    public ServiceRegistration<?> registerService(String clazz, Object service, Dictionary properties) {
        ServiceRegistration<?> register = new MockServiceRegistration(properties);
        MockServiceReference reference=new MockServiceReference(register);
        if(registry.get(clazz)!=null) registry.get(clazz).add(reference);
        else {
        	List<ServiceReference<?>> list=new ArrayList<ServiceReference<?>>();
            list.add(reference);
            registry.put(clazz,list);
        }
        serviceRefMap.put(reference,service);
        // A non-empty properties dictionary must carry a "beanName" entry, since its value is
        // dereferenced without a check.
        if(properties!=null&&!properties.isEmpty()) beanServiceMap.put(properties.get("beanName").toString(),reference);
        return register;
    }
}
