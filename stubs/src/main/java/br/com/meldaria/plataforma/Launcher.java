// Stand-in for the platform (not part of the module): the launcher that does the platform's part:
// service broker, EJB client calls, scheduler, CRUD grid and the SMS server replacement.
package br.com.meldaria.plataforma;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.crudlisteners.ParallelableDataSetLoader;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Runs the session beans declared in META-INF/ejb-jar.xml from the command line: main opens the
 * platform database and then makes one of four kinds of call. These are a service call inside one
 * transaction, a direct call with int arguments, a scheduler that ticks the beans that have
 * onSchedule, or a grid load through a listener. Each bean is built by reflection and given a
 * proxy SessionContext. When a bean calls setRollbackOnly, servico throws out of the transaction
 * and answers status 1 with an empty responseBody.
 */
public class Launcher {

	private static List<Element> sessoes;
	/** The scheduled beans, each created once and kept between ticks as a container keeps a stateless bean. */
	private static final Map<String, Object> beansAgendados = new HashMap<String, Object>();

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println("uso: servico <EjbName.metodo> <pedido.xml> | chamar <EjbName.metodo> <int>... | agendador"
					+ " | crud <Entidade> <classe do listener> | servidor-sms <porta>");
			return;
		}
		if ("servidor-sms".equals(args[0])) {
			ServidorSms.iniciar(Integer.parseInt(args[1]));
			Thread.currentThread().join();
		}
		Plataforma.abrir();
		switch (args[0]) {
		case "servico":
			System.out.println(servico(args[1], new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8)));
			break;
		case "chamar":
			int[] valores = Arrays.stream(args, 2, args.length).mapToInt(Integer::parseInt).toArray();
			System.out.println(chamar(args[1], valores));
			break;
		case "agendador":
			agendador();
			Thread.currentThread().join();
			break;
		case "crud":
			for (Object linha : crud(args[1], args[2]))
				System.out.println(linha);
			break;
		default:
			System.out.println("comando desconhecido: " + args[0]);
		}
	}

	/** The service broker: runs EjbName.metodo with the request's requestBody in one transaction. */
	public static String servico(String ejbMetodo, String pedidoXml) {
		String[] nome = ejbMetodo.split("\\.");
		final boolean[] rollback = { false };
		ServiceContext servico;
		try {
			Element pedido = new SAXBuilder().build(new StringReader(pedidoXml)).getRootElement();
			Element corpo = pedido.getChild("requestBody");
			servico = new ServiceContext(corpo == null ? new Element("requestBody") : (Element) corpo.detach());
			JapeSession.SessionHandle hnd = JapeSession.open();
			try {
				hnd.execWithTX(() -> {
					Object bean = criarBean(nome[0], contexto(rollback));
					invocar(bean, bean.getClass().getMethod(nome[1], ServiceContext.class), servico);
					if (rollback[0])
						throw new Desfeita();
				});
			} finally {
				JapeSession.close(hnd);
			}
		} catch (Desfeita e) {
			return resposta("1", new Element("responseBody"));
		} catch (Throwable e) {
			return resposta("0", new Element("statusMessage").setText(String.valueOf(e.getMessage())));
		}
		return resposta("1", (Element) servico.getBodyElement().clone());
	}

	/** An EJB client calling a business method that takes ints; the result or the error. */
	public static String chamar(String ejbMetodo, int... valores) {
		String[] nome = ejbMetodo.split("\\.");
		try {
			Object bean = criarBean(nome[0], contexto(new boolean[1]));
			for (Method m : bean.getClass().getMethods())
				if (m.getName().equals(nome[1]) && m.getParameterCount() == valores.length) {
					Object[] args = Arrays.stream(valores).boxed().toArray();
					return String.valueOf(invocar(bean, m, args));
				}
			return "Erro: método não encontrado: " + ejbMetodo;
		} catch (Throwable e) {
			return "Erro: " + e.getMessage();
		}
	}

	/** The scheduler: each bean with onSchedule on its own thread at the pace of getScheduleConfig. */
	public static List<ScheduledExecutorService> agendador() throws Exception {
		List<ScheduledExecutorService> agendados = new ArrayList<>();
		for (Element sessao : sessoes()) {
			String ejbName = sessao.getChildTextTrim("ejb-name", sessao.getNamespace());
			Class<?> classe = Class.forName(sessao.getChildTextTrim("ejb-class", sessao.getNamespace()));
			if (Arrays.stream(classe.getMethods()).noneMatch(m -> m.getName().equals("onSchedule")))
				continue;
			Object bean = agendado(ejbName);
			String config = String.valueOf(invocar(bean, classe.getMethod("getScheduleConfig")));
			long periodo;
			if (config.startsWith("&"))
				periodo = Long.parseLong(config.substring(1).trim());
			else if (config.trim().equals("* * * * *"))
				periodo = 60 * 1000;
			else {
				System.out.println("agendador: " + ejbName + ": agenda não suportada: " + config);
				continue;
			}
			ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, ejbName));
			executor.scheduleAtFixedRate(() -> {
				try {
					tique(ejbName);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}, 0, periodo, TimeUnit.MILLISECONDS);
			System.out.println("agendador: " + ejbName + " a cada " + periodo + " ms");
			agendados.add(executor);
		}
		return agendados;
	}

	/** One tick of the scheduler for a bean: calls onSchedule on its scheduled instance. */
	public static void tique(String ejbName) throws Exception {
		Object bean = agendado(ejbName);
		invocar(bean, bean.getClass().getMethod("onSchedule"));
	}

	private static Object agendado(String ejbName) throws Exception {
		synchronized (beansAgendados) {
			Object bean = beansAgendados.get(ejbName);
			if (bean == null)
				beansAgendados.put(ejbName, bean = criarBean(ejbName, contexto(new boolean[1])));
			return bean;
		}
	}

	/** The CRUD grid: loads the entity's rows (the listener's loader first), then afterResult. */
	public static List<Object> crud(String entidade, String classeListener) throws Exception {
		Object listener = Class.forName(classeListener).getDeclaredConstructor().newInstance();
		FinderWrapper finder = new FinderWrapper(entidade, "");
		Collection linhas = null;
		if (listener instanceof ParallelableDataSetLoader)
			linhas = ((ParallelableDataSetLoader) listener).loadCustomData(finder);
		if (linhas == null)
			linhas = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
		((CRUDServiceListenerAdapter) listener).afterResult(linhas);
		return new ArrayList<Object>(linhas);
	}

	static Object criarBean(String ejbName, SessionContext ctx) throws Exception {
		for (Element sessao : sessoes())
			if (ejbName.equals(sessao.getChildTextTrim("ejb-name", sessao.getNamespace()))) {
				Object bean = Class.forName(sessao.getChildTextTrim("ejb-class", sessao.getNamespace()))
						.getDeclaredConstructor().newInstance();
				if (bean instanceof SessionBean)
					((SessionBean) bean).setSessionContext(ctx);
				for (Method m : bean.getClass().getMethods())
					if (m.getName().equals("ejbCreate") && m.getParameterCount() == 0)
						invocar(bean, m);
				return bean;
			}
		throw new IllegalArgumentException("EJB não declarado em ejb-jar.xml: " + ejbName);
	}

	/** The session beans of META-INF/ejb-jar.xml, read once. */
	@SuppressWarnings("unchecked")
	private static synchronized List<Element> sessoes() throws Exception {
		if (sessoes == null)
			try (InputStream in = Launcher.class.getResourceAsStream("/META-INF/ejb-jar.xml")) {
				Element raiz = new SAXBuilder().build(in).getRootElement();
				Namespace ns = raiz.getNamespace();
				sessoes = raiz.getChild("enterprise-beans", ns).getChildren("session", ns);
			}
		return sessoes;
	}

	private static Object invocar(Object bean, Method m, Object... args) throws Exception {
		try {
			return m.invoke(bean, args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Error)
				throw (Error) e.getCause();
			throw (Exception) e.getCause();
		}
	}

	private static SessionContext contexto(boolean[] rollback) {
		// Only the rollback flag and the Object methods are answered here; any other
		// SessionContext method throws UnsupportedOperationException in this stub, unlike a real
		// EJB container, which supplies them.
		return (SessionContext) Proxy.newProxyInstance(Launcher.class.getClassLoader(), new Class[] { SessionContext.class },
				(proxy, m, args) -> {
					switch (m.getName()) {
					case "setRollbackOnly":
						rollback[0] = true;
						return null;
					case "getRollbackOnly":
						return rollback[0];
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					case "toString":
						return "SessionContext";
					default:
						throw new UnsupportedOperationException(m.getName());
					}
				});
	}

	private static String resposta(String status, Element corpo) {
		Element resposta = new Element("serviceResponse").setAttribute("status", status);
		resposta.addContent(corpo);
		return new XMLOutputter().outputString(resposta);
	}

	/** Ends the transaction of a call whose bean asked for a rollback without throwing. */
	private static class Desfeita extends RuntimeException {
	}
}
