package backend

// placeholder: the paths of issue 6 (trip/*, order/reject) are registered here
fun BackendServer.tripRoutes() {
}
