package backend

// placeholder: the paths of issue 4 are registered here
fun BackendServer.authRoutes() {
}
