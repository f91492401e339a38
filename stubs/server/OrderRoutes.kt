package backend

// placeholder: the paths of issues 5, 6, 8 are registered here
fun BackendServer.orderRoutes() {
}
