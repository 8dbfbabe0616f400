// Stand-in for the server's /ephemeral/save_token.php: keeps the token last posted for each user_id.
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

object SaveTokenServer {
    val tokens = ConcurrentHashMap<Int, String>()

    fun start(): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/ephemeral/save_token.php") { exchange ->
            val form = exchange.requestBody.bufferedReader().readText().split("&")
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val userId = form.getValue("user_id").toInt()
            tokens[userId] = form.getValue("token")
            val reply = "Token guardado para user_id $userId".toByteArray()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        start()
    }
}
