/*
 * Runs an MFContext through a full cycle against the broker URL. It connects with administrator
 * credentials and a domain, binds a string and an integer, and creates a subcontext. It then reads
 * the bindings back, lists the root, moves one binding into the subcontext, and finally removes
 * everything and closes both contexts. The rename needs the subcontext to exist, so it comes after
 * createSubcontext.
 */
import com.bradetec.jndi.mfcontext.MFContext;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;

/**
 * Binds, looks up, lists, renames and unbinds through MFContext, against the Directory Service
 * at the URL given as first argument (default tcp://localhost:61616, the stand-in's default).
 */
public class JndiExample
{
    public static void main(String[] args) throws Exception
    {
        String url = args.length > 0 ? args[0] : "tcp://localhost:61616";
        Hashtable env = new Hashtable();
        env.put(Context.SECURITY_PRINCIPAL, "Administrator");
        env.put(Context.SECURITY_CREDENTIALS, "Administrator");
        env.put(MFContext.DOMAIN, "Domain1");

        MFContext ctx = new MFContext(url, "", env);
        ctx.bind("greeting", "hello");
        ctx.bind("answer", Integer.valueOf(42));
        Context sub = ctx.createSubcontext("examples");
        System.out.println("greeting: " + ctx.lookup("greeting"));
        System.out.println("answer: " + ctx.lookup("answer"));
        // Looking up a subcontext name yields a Context, hence the cast; this handle is closed on
        // its own, apart from sub.
        Context found = (Context) ctx.lookup("examples");
        System.out.println("examples: " + found.getNameInNamespace());
        found.close();

        // An empty name lists the bindings directly under ctx, each with its name and class name.
        NamingEnumeration list = ctx.list("");
        while (list.hasMore())
        {
            NameClassPair pair = (NameClassPair) list.next();
            System.out.println("listed: " + pair.getName() + " (" + pair.getClassName() + ")");
        }

        // The compound new name places the binding inside the examples subcontext.
        ctx.rename("answer", "examples/answer");
        System.out.println("renamed: examples/answer = " + ctx.lookup("examples/answer"));

        ctx.unbind("greeting");
        // The subcontext is emptied before it is destroyed, because JNDI lets destroySubcontext
        // refuse a context that still holds bindings.
        ctx.unbind("examples/answer");
        ctx.destroySubcontext("examples");
        System.out.println("unbound greeting, examples/answer and examples");
        sub.close();
        ctx.close();
    }
}
